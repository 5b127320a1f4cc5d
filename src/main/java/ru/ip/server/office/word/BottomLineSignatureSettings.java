package ru.ip.server.office.word;

/**
 * Настройки для вывода подписи в нижнюю линию
 */
public class BottomLineSignatureSettings {

  private final Integer order;
  private final String mainPart;
  private final String secondaryPart;

  /**
   * Values are stored as given; none of the three fields is checked for null.
   */
  public BottomLineSignatureSettings(Integer order, String mainPart, String secondaryPart) {
    this.order = order;
    this.mainPart = mainPart;
    this.secondaryPart = secondaryPart;
  }

  /**
   * Порядок вывода подписи
   */
  public Integer getOrder() {
    return order;
  }

  /**
   * Основная часть подписи
   */
  public String getMainPart() {
    return mainPart;
  }

  /**
   * Дополнительная часть подписи
   */
  public String getSecondaryPart() {
    return secondaryPart;
  }
}
