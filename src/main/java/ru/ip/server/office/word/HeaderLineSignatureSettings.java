package ru.ip.server.office.word;

/**
 * Настройки для вывода строки заголовка подписи
 */
public class HeaderLineSignatureSettings {

  /**
   * Both set once in the constructor. order ranks this line among the other header lines.
   */
  private final Integer order;
  private final String text;

  public HeaderLineSignatureSettings(Integer order, String text) {
    this.order = order;
    this.text = text;
  }

  /**
   * Порядок вывода строки
   */
  public Integer getOrder() {
    return order;
  }

  /**
   * Текст строки
   */
  public String getText() {
    return text;
  }
}
