package ru.quavatia.adlib;

/**
 * Параметр запроса рекламы: имя (name) и значение (value).
 */
public class RequestParam {
  /**
   * Unset fields are sent as empty strings. The setters return this so calls can be chained.
   */
  public String name ="";
  public String value ="";

  public RequestParam setName(String name) {
      this.name = name;
      return this;
  } //setName

  public RequestParam setValue(String value) {
      this.value = value;
      return this;
  } //setValue

  public String getName() {
      return this.name;
  } //getName

  public String getValue() {
      return this.value;
  } //getValue

} //class
