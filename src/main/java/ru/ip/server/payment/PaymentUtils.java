/*
 * Computes subscription charges and drives card payments through TinkoffIntegration, keeping
 * payment, payer and workspace records in step. initPayment first inserts a payment row, sends its
 * id as the order id, and on success copies the bank's status and ids back through
 * updatePaymentRecord, which also enables auto-payment on the workspace once a recurrent payment
 * is confirmed. makeAutoPayments repeats such a parent payment for workspaces whose subscription
 * has ended by initialising a copy and charging it with the stored rebill id. checkInvoicesStatus
 * reads a bank statement and marks matching invoice payments accepted.
 */
package ru.ip.server.payment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.payment.model.Payer;
import ru.ip.server.payment.tinkoff.InitTinkoffPaymentPayload;
import ru.ip.server.payment.tinkoff.TinkoffIntegration;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;

public class PaymentUtils {
  /**
   * Statement lookups use this account, and operations credited to any other account are skipped.
   */
  public static final String OUR_ACCOUNT_NUMBER = "40702810900000000001";

  /**
   * Returns null when the workspace or its user_count is empty; for example price 100, 3 months
   * and 5 users give 1500.
   */
  public static Integer calcPaymentAmountOnSubscriptionRenew(EntityDTO workspace, Integer numberOfMonths) {
    if (CommonUtils.isEmpty(workspace) || CommonUtils.isEmpty(workspace.get("user_count"))) {
      return null;
    }
    //цена в месяц * кол-во пользователей * кол-во месяцев
    return (int) Math.floor(CommonUtils.nullSub(workspace.getAsInteger("price"), 0) * numberOfMonths
        * workspace.getAsInteger("user_count"));
  }

  public static Integer calcPaymentAmountOnUserAdded(EntityDTO workspace, Integer addedUserCount) {
    DateTime currentEndDate = workspace.getDateTime("subscription_end_date");
    //если подписка не активна, то добавлять пользователей нельзя
    if (CommonUtils.isEmpty(currentEndDate) || currentEndDate.isBefore(new DateTime())) {
      return null;
    }
    DateTime startDate = new DateTime().withTimeAtStartOfDay();
    //Сколько вообще месяцев (целых) до завершения подписки
    Months m = Months.monthsBetween(startDate, currentEndDate);
    int numberOfMonth = m.getMonths();
    // The day exactly numberOfMonth months ahead; the days from here to the end date form the
    // partial month.
    DateTime startDayInMonth = startDate.plusMonths(numberOfMonth);
    //Сколько дней осталось оплаченных в неполном месяце
    int numberOfDays = (Days.daysBetween(startDayInMonth, currentEndDate.withTimeAtStartOfDay())).getDays();
    // делим на большее кол-во дней в месяце: месяца окончания подписки или месяца начала неполного периода
    int daysInMonth = currentEndDate.dayOfMonth().getMaximumValue();
    if (daysInMonth < startDayInMonth.dayOfMonth().getMaximumValue()) {
      daysInMonth = startDayInMonth.dayOfMonth().getMaximumValue();
    }
    //цена * (доля неполного месяца + кол-во целых месяцев) * кол-во добавляемых пользователей
    return (int) Math.floor(CommonUtils.nullSub(workspace.getAsInteger("price"), 0)
        * (numberOfDays * 1.0 / daysInMonth + numberOfMonth) * addedUserCount);
  }

  /**
   * Looks up a payer in the same workspace by inn and kpp for legal payers or by email otherwise,
   * takes the first id found, and inserts a new payer from getFieldsMap when none exists.
   */
  public static int findOrCreatePayer(Payer payer) {
    String whereQuery = "workspaceid = :workspaceid";
    Map<String, Object> bindingMap = new HashMap<>();
    bindingMap.put("workspaceid", payer.getWorkspaceid());
    if (payer.isLegalType()) {
      whereQuery += " and payer_type = 'legal' and inn = :inn and kpp = :kpp";
      bindingMap.put("inn", payer.getInn());
      bindingMap.put("kpp", payer.getKpp());
    } else {
      whereQuery += " and payer_type = 'individual' and email = :email";
      bindingMap.put("email", payer.getEmail());
    }
    List<Integer> payerIds = QueryUtils.select().from("payer").where(whereQuery).bind(bindingMap).getIds();
    int payerId;
    // A first id of 0 is treated like no match.
    if (payerIds.isEmpty() || payerIds.get(0) == 0) {
      EntityDTO payerRecord = new EntityDTO("payer", payer.getFieldsMap());
      payerRecord.doInsert();
      payerId = payerRecord.getKeyValue();
    } else {
      payerId = payerIds.get(0);
    }
    return payerId;
  }

  public static int insertPaymentRecord(InitTinkoffPaymentPayload paymentInfo) {

    // The payer's workspace becomes the payment's workspace; an unknown payer id raises
    // WRONG_PAYER_ID as the exception message.
    List<Integer> payerWS = QueryUtils.select("workspaceid").from("payer").whereId(paymentInfo.getPayerId()).getIntegerList();
    if (payerWS.isEmpty()) {
      throw new RuntimeException(PaymentMessage.WRONG_PAYER_ID.getName());
    }

    EntityDTO paymentRecord = new EntityDTO("payment");
    paymentRecord.set("displayname", paymentInfo.getDescription());
    paymentRecord.set("workspace", payerWS.get(0));
    paymentRecord.set("payment_date", new DateTime());
    paymentRecord.set("payment_amount", paymentInfo.getAmount());
    paymentRecord.set("status", "new");
    paymentRecord.set("payment_method", "card");
    paymentRecord.set("payer", paymentInfo.getPayerId());
    paymentRecord.set("isautopayment", paymentInfo.isRecurrent());
    paymentRecord.set("parent_payment_id", paymentInfo.getParentPaymentId());
    paymentRecord.set("payement_purpose", paymentInfo.getPaymentPurpose().getName());
    // Applied after the fixed fields, so an additional key with the same name replaces that value
    // before insert.
    paymentInfo.getAdditionalData().forEach(paymentRecord::set);
    paymentRecord.doInsert();
    return paymentRecord.getKeyValue();
  }

  /**
   * Loads the payment by id, copies Status, PaymentId and RebillId from the response, and writes
   * PaymentURL through setIfEmpty.
   */
  public static void updatePaymentRecord(int paymentId, Map<String, Object> tinkoffResponse) {
    EntityDTO paymentRecord = QueryUtils.getRecordById("payment", paymentId);
    if (paymentRecord == null) {
      throw new RuntimeException(PaymentMessage.WRONG_PAYMENT_ID.getName());
    }

    paymentRecord.set("tinkoff_status", tinkoffResponse.get("Status"));
    paymentRecord.set("tinkoff_payment_id", tinkoffResponse.get("PaymentId"));
    paymentRecord.set("tinkoff_rebill_id", tinkoffResponse.get("RebillId"));
    paymentRecord.setIfEmpty("payment_url", tinkoffResponse.get("PaymentURL"));

    // Only a CONFIRMED status accepts the payment; for an auto-payment it also stores this payment
    // id on the workspace as the parent for later recurring charges.
    if (tinkoffResponse.get("Status").equals("CONFIRMED")) {
      paymentRecord.set("status", "accepted");
      if (paymentRecord.getAsBoolean("isautopayment")){
        EntityDTO workspace = QueryUtils.getRecordById("Workspace", paymentRecord.getAsInteger("workspace"));
        if (!CommonUtils.isEmpty(workspace)) {
          workspace.set("auto_payment_enabled", true);
          workspace.set("auto_payment_parent", paymentId);
          workspace.doUpdate();
        }
      }
    }

    paymentRecord.doUpdate();
  }

  /**
   * Both failure paths return a map from getErrorResult instead of throwing, so callers read
   * Success and Message; a successful bank response is returned as is after the record update.
   */
  public static Map<String, Object> initPayment(InitTinkoffPaymentPayload paymentInfo) {
    int paymentId;
    try {
      paymentId = insertPaymentRecord(paymentInfo);
    } catch (Exception e) {
      return getErrorResult(e.getMessage());
    }

    // The new row id becomes the order id, which repeatRecurrentPayment later parses back from
    // OrderId.
    paymentInfo.setOrderId(String.valueOf(paymentId));
    try {
      Map<String, Object> initResponse = TinkoffIntegration.initPayment(paymentInfo);
      if (initResponse.get("Success").equals(true)) {
        updatePaymentRecord(paymentId, initResponse);
      }
      return initResponse;
    } catch (Exception e) {
      return getErrorResult(e.getMessage());
    }
  }

  /**
   * A statement without an operation entry is raised as an Exception carrying the whole response
   * as JSON.
   */
  public static void checkInvoicesStatus(Date beginDate, Date endDate) throws Exception {
    Map<String, Object> result = TinkoffIntegration.getBankStatement(OUR_ACCOUNT_NUMBER, beginDate, endDate);

    if (!result.containsKey("operation")) {
      throw new Exception(JSONUtils.toJsonString(result));
    }

    for (Map<String, Object> operation : (List<Map<String, Object>>) result.get("operation")) {
      if (!operation.get("recipientAccount").equals(OUR_ACCOUNT_NUMBER)) {
        continue;
      }
      EntityDTO payment = findPaymentByOperation(operation);
      if (payment == null) {
        continue;
      }
      payment.set("status", "accepted");
      payment.doUpdate();
    }
  }
  public static void makeAutoPayments(){
    // Selects the parent payment of each workspace whose subscription has ended with auto-payment
    // enabled, and repeats it once per workspace.
    String whereQuery = "subscription_end_date < current_timestamp and auto_payment_parent is not null and auto_payment_enabled = 1";
    QueryUtils.select("auto_payment_parent").from("Workspace").where(whereQuery).getIntegerList().forEach(PaymentUtils::repeatRecurrentPayment);
  }
  /**
   * Narrows candidates to processing payments with the operation's day, amount and payer inn, then
   * returns the first whose id follows "№ " in the operation's payment purpose text.
   */
  private static EntityDTO findPaymentByOperation(Map<String, Object> operation) throws ParseException {
    String whereText = "date_trunc('day', payment_date) = :payment_date and payment_amount = :payment_amount and status = 'processing' and payer->inn = :payer_inn";
    // The statement date is parsed as yyyy-MM-dd, and a ParseException propagates to
    // checkInvoicesStatus.
    Date invoiceDate = new SimpleDateFormat("yyyy-MM-dd").parse(operation.get("date").toString());
    List<EntityDTO> payments = QueryUtils.select().from("payment").where(whereText)
        .bind("payment_date", invoiceDate)
        .bind("payment_amount", operation.get("amount"))
        .bind("payer_inn", operation.get("payerInn"))
        .getRecordList();

    for (EntityDTO payment : payments) {
      if (operation.get("paymentPurpose").toString().contains("№ " + payment.getId())) {
        return payment;
      }
    }
    return null;
  }
  private static Map<String, Object> repeatRecurrentPayment(int paymentId) {
    //Проверяем, есть ли запись в таблице платежей с заданным ID
    EntityDTO paymentRecord = QueryUtils.getRecordById("payment", paymentId);
    if (paymentRecord == null) {
      return getErrorResult(PaymentMessage.WRONG_PAYMENT_ID.getName());
    }
    // The new payment copies payer, amount, description, purpose and month_count from the parent
    // and points parent_payment_id back to it.
    Integer month_count = paymentRecord.getAsInteger("month_count");
    // на основе данных родительского платежа создаем новый платеж
    InitTinkoffPaymentPayload payload = new InitTinkoffPaymentPayload();
    payload.setPayerId(paymentRecord.getAsInteger("payer"));
    payload.setAmount(paymentRecord.getAsInteger("payment_amount"));
    payload.setDescription(paymentRecord.getAsString("displayname"));
    payload.setPaymentPurpose(PaymentPurpose.fromString(paymentRecord.getAsString("payement_purpose")));
    payload.setAdditionalData(Collections.singletonMap("month_count", month_count));
    payload.setParentPaymentId(paymentId);
    Map<String, Object> initResult = initPayment(payload);
    if(!initResult.get("Success").equals(true )){
      return initResult;
    }
    Map<String, Object> chargeResponse;
    // Charges the newly initialised payment with the parent's stored rebill id; failures here are
    // rethrown unchecked instead of becoming an error map.
    try {
      // автоматически проводим новый платеж
      chargeResponse = TinkoffIntegration.chargePayment(initResult.get("PaymentId").toString(),
              paymentRecord.getAsString( "tinkoff_rebill_id"), paymentRecord.getAsInteger("payer"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (chargeResponse.get("Success").equals(true)) {
      // OrderId is the new payment's id sent by initPayment, so the charge result is written to
      // the child payment, not the parent.
      updatePaymentRecord(Integer.parseInt(initResult.get("OrderId").toString()), chargeResponse);
    }
    return chargeResponse;
  }

  /**
   * Uses the same Success key that bank responses are checked for, so callers handle both alike.
   */
  private static Map<String, Object> getErrorResult(String message){
    Map<String, Object> result = new HashMap<>();
    result.put("Success", false);
    result.put("Message", message);
    return result;
  }
}
