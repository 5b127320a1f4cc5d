/*
 * JAX-RS resource under /payment that quotes the price of renewing a workspace subscription or
 * adding users, finds or creates payers, starts a card payment, turns off auto-payment, issues
 * invoices, takes payment notifications and checks plan changes. Most endpoints first validate
 * their input and load the Workspace record through QueryUtils. They then hand the calculation or
 * storage to PaymentUtils and wrap the answer in a one-key JSON map through the private helpers at
 * the end. Input errors become 400 with a localized "error" text, and payment-provider failures
 * become 500 whose body is the provider's result map. sendInvoice is the longest path: it prices
 * the request, inserts a payment record so its id can serve as the invoice number, calls
 * TinkoffIntegration, then updates that record and emails the PDF link.
 */
package ru.ip.server.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.WorkspaceSystemLogic;
import ru.ip.server.payment.PaymentMessage;
import ru.ip.server.payment.PaymentPurpose;
import ru.ip.server.payment.PaymentUtils;
import ru.ip.server.payment.model.Payer;
import ru.ip.server.payment.tinkoff.InitTinkoffPaymentPayload;
import ru.ip.server.payment.tinkoff.SendTinkoffInvoicePayload;
import ru.ip.server.payment.tinkoff.TinkoffIntegration;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/payment")
public class PaymentRestService {
	/**
	 * Written to only when a plan-change check fails.
	 */
	private static final Log log = Log.getLogger(PaymentRestService.class.getName());

	@GET
	@Path("/amount_on_subscription_renew")
	@Produces(MediaType.APPLICATION_JSON)
	public Response amountOnSubscriptionRenew(@QueryParam ("workspace") int workspaceId, @QueryParam ("months") int numberOfMonths) {
		// An absent int query parameter binds to 0, so 0 means not supplied. Negative values are
		// not rejected here and go on to the calculation.
		if (workspaceId == 0 || numberOfMonths == 0) {
			return getBadRequestResponse(PaymentMessage.FILL_WORKSPACE_AND_MONTHS.getName());
		}
		EntityDTO workspace = QueryUtils.getRecordById("Workspace", workspaceId);
		if (workspace == null) {
			return getWorkspaceNotFoundResponse(workspaceId);
		}
		// A null amount means the workspace could not be priced. It is reported as a bad request
		// asking the caller to check the personal account.
		Integer amount = PaymentUtils.calcPaymentAmountOnSubscriptionRenew(workspace, numberOfMonths);
		if (amount == null) {
			return getBadRequestResponse(PaymentMessage.CHECK_PERSONAL_ACCOUNT.getName());
		}
		// For example, a price of 1500 is returned as {"result": 1500}.
		return getOKResponse("result", amount);
	}

	@GET
	@Path("/amount_on_user_added")
	@Produces(MediaType.APPLICATION_JSON)
	public Response amountOnUserAdded(@QueryParam ("workspace") int workspaceId, @QueryParam ("users") int addedUserCount) {
		// Same 0-means-missing convention as the renewal quote, here for the number of users to
		// add.
		if (workspaceId == 0 || addedUserCount == 0) {
			return getBadRequestResponse(PaymentMessage.FILL_WORKSPACE_AND_USERS.getName());
		}
		EntityDTO workspace = QueryUtils.getRecordById("Workspace", workspaceId);
		if (workspace == null) {
			return getWorkspaceNotFoundResponse(workspaceId);
		}
		Integer amount = PaymentUtils.calcPaymentAmountOnUserAdded(workspace, addedUserCount);
		if (amount == null) {
			return getBadRequestResponse(PaymentMessage.CHECK_PERSONAL_ACCOUNT.getName());
		}
		return getOKResponse("result", amount);
	}

	@POST
	@Path("/payer")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response findOrCreatePayer(String payerJsonString) {
		// A new mapper is built per request, and any parse failure of the body becomes a 400 with
		// the wrong-payer-format message.
		ObjectMapper mapper = new ObjectMapper();
		Payer payer;
		try {
			payer = mapper.readValue(payerJsonString, Payer.class);
		} catch (Exception exc) {
			return getBadRequestResponse(PaymentMessage.WRONG_PAYER_FORMAT.getName());
		}
		// Only legal-entity payers must carry both INN and KPP; other payer types skip this check.
		if (payer.isLegalType()) {
			if (CommonUtils.isEmpty(payer.getInn()) || CommonUtils.isEmpty(payer.getKpp())) {
				return getBadRequestResponse(PaymentMessage.FILL_LEGAL_FIELDS.getName());
			}
		}
		// Answers {"id": n} with the id of the matching or newly created payer.
		return getOKResponse("id", PaymentUtils.findOrCreatePayer(payer));
	}

	@GET
	@Path("/last_payer")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLastPayer(@QueryParam ("workspace") int workspaceId) {
		if (workspaceId == 0) {
			return getBadRequestResponse(PaymentMessage.FILL_WORKSPACE.getName());
		}
		EntityDTO workspace = QueryUtils.getRecordById("Workspace", workspaceId);
		if (workspace == null) {
			return getWorkspaceNotFoundResponse(workspaceId);
		}
		// Payer ids of this workspace's payments, newest payment first, so index 0 is the payer of
		// the latest payment.
		List<Integer> payers = QueryUtils.select("payer").from("payment").where("workspace = :workspace").
				orderBy("paymentid desc").bind("workspace", workspaceId).getIntegerList();
		if (payers.isEmpty()) {
			// A workspace with no payments answers 204 with an empty JSON object.
			return Response.status(Response.Status.NO_CONTENT).entity("{}").build();
		}
		EntityDTO payer = QueryUtils.getRecordById("payer", payers.get(0));
		// A payer id that no longer resolves to a record is also answered with 204.
		if (CommonUtils.isEmpty(payer)) {
			return Response.status(Response.Status.NO_CONTENT).entity("{}").build();
		}
		// Unlike the other endpoints, the payer's field list is returned as is, not wrapped in a
		// one-key map.
		return Response.ok().entity(payer.getFieldList()).build();
	}

	@POST
	@Path("/init")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response initPayment(String paymentJsonString) {
		ObjectMapper mapper = new ObjectMapper();
		InitTinkoffPaymentPayload paymentInfo;
		try {
			paymentInfo = mapper.readValue(paymentJsonString, InitTinkoffPaymentPayload.class);
		} catch (Exception exc) {
			return getBadRequestResponse(PaymentMessage.WRONG_PAYMENT_FORMAT.getName());
		}
		Map<String, Object> initResult = PaymentUtils.initPayment(paymentInfo);
		// equals(true) matches a Boolean TRUE value; any other value sends the whole provider
		// result back as a 500.
		if (initResult.get("Success").equals(true)) {
			return getOKResponse("url", initResult.get("PaymentURL"));
		} else {
			return getServerErrorResponse(initResult);
		}
	}

	@POST
	@Path("/deactivate_auto_payment")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deactivatePayment(@QueryParam ("workspace") int workspaceId) {
		if (workspaceId == 0) {
			return getBadRequestResponse(PaymentMessage.FILL_WORKSPACE.getName());
		}
		EntityDTO workspace = QueryUtils.getRecordById("Workspace", workspaceId);
		if (workspace == null) {
			return getWorkspaceNotFoundResponse(workspaceId);
		}
		// Only the workspace flag is cleared and saved; no call to the payment provider is made
		// here.
		workspace.set("auto_payment_enabled", false);
		workspace.doUpdate();
		return getOKResponse("result","done");
	}

	@POST
	@Path("/send_invoice")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response sendInvoice(String invoiceJsonString) {
		ObjectMapper mapper = new ObjectMapper();
		SendTinkoffInvoicePayload invoiceInfo;
		try {
			invoiceInfo = mapper.readValue(invoiceJsonString, SendTinkoffInvoicePayload.class);
		} catch (Exception exc) {
			return getBadRequestResponse(PaymentMessage.WRONG_INVOICE_FORMAT.getName());
		}
		Payer payer = invoiceInfo.getPayer();
		// Invoices require an INN for every payer type, unlike /payer, which checks it only for
		// legal entities.
		if (CommonUtils.isEmpty(payer.getInn())) {
			return getBadRequestResponse(PaymentMessage.WRONG_PAYER_FORMAT.getName());
		}
		// The count matching the purpose must be nonzero; purposes other than these two skip both
		// checks.
		if (invoiceInfo.getPaymentPurpose() == PaymentPurpose.renew_subscription && invoiceInfo.getNumberOfMonths() == 0) {
			return getBadRequestResponse(PaymentMessage.FILL_WORKSPACE_AND_MONTHS.getName());
		}
		if (invoiceInfo.getPaymentPurpose() == PaymentPurpose.user_adding && invoiceInfo.getAddedUserCount() == 0) {
			return getBadRequestResponse(PaymentMessage.FILL_WORKSPACE_AND_USERS.getName());
		}
		// The workspace comes from the payer's workspace id, since the invoice payload carries no
		// separate workspace field.
		EntityDTO workspace = QueryUtils.getRecordById("Workspace", payer.getWorkspaceid());
		if (workspace == null) {
			return getWorkspaceNotFoundResponse(payer.getWorkspaceid());
		}
		Integer amount;
		// Any purpose other than user_adding is priced as a subscription renewal.
		if (invoiceInfo.getPaymentPurpose() == PaymentPurpose.user_adding) {
			amount = PaymentUtils.calcPaymentAmountOnUserAdded(workspace, invoiceInfo.getAddedUserCount());
		} else {
			amount = PaymentUtils.calcPaymentAmountOnSubscriptionRenew(workspace, invoiceInfo.getNumberOfMonths());
		}
		// Here a zero amount is also refused, whereas the quote endpoints would return 0 as a
		// result.
		if (amount == null || amount == 0) {
			return getBadRequestResponse(PaymentMessage.CHECK_PERSONAL_ACCOUNT.getName());
		}
		// Both counts are stored whatever the purpose, so the payment record keeps the months and
		// users as sent.
		Map<String, Object> additionalData = new HashMap<>();
		additionalData.put("month_count", invoiceInfo.getNumberOfMonths());
		additionalData.put("user_count", invoiceInfo.getAddedUserCount());
		InitTinkoffPaymentPayload paymentPayload = new InitTinkoffPaymentPayload();
		paymentPayload.setPayerId(PaymentUtils.findOrCreatePayer(payer));
		paymentPayload.setAmount(amount);
		paymentPayload.setDescription(invoiceInfo.getDescription());
		paymentPayload.setPaymentPurpose(invoiceInfo.getPaymentPurpose());
		paymentPayload.setAdditionalData(additionalData);
		// The payment record is inserted before the provider call so its generated id can be the
		// invoice number. If the call then fails, that record is left without the invoice fields
		// set below.
		int paymentId = PaymentUtils.insertPaymentRecord(paymentPayload);
		invoiceInfo.setInvoiceNumber(String.valueOf(paymentId));
		invoiceInfo.setPrice(amount);
		Map<String, Object> result;
		try {
			// Any exception from the provider becomes a 500 carrying {"errorMessage": text}.
			result = TinkoffIntegration.sendInvoice(invoiceInfo);
		} catch (Exception exception) {
			return getServerErrorResponse(Collections.singletonMap("errorMessage", exception.getMessage()));
		}
		// A result without pdfUrl counts as a failure, and the full provider map is returned to
		// the caller.
		if (!result.containsKey("pdfUrl")) {
			return getServerErrorResponse(result);
		}
		String pdfUrl = result.get("pdfUrl").toString();
		// The record is reloaded by id, given the provider's invoice id and PDF URL, and marked as
		// processing.
		EntityDTO paymentRecord = QueryUtils.getRecordById("payment", paymentId);
		paymentRecord.set("tinkoff_invoice_id", result.get("invoiceId"));
		paymentRecord.set("tinkoff_invoice_url", pdfUrl);
		paymentRecord.set("status", "processing");
		paymentRecord.doUpdate();

		// The email goes out only after the record update, with the invoice description and the
		// PDF link.
		NotificationUtils.sendEmail(payer.getEmail(), "", invoiceInfo.getDescription(), pdfUrl);
		return getOKResponse("url", pdfUrl);
	}

	@POST
	@Path("/notification")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response handleNotification(Map<String, Object> payment) {
		// OrderId carries the payment record id. A missing or non-numeric value throws here
		// instead of answering OK.
		PaymentUtils.updatePaymentRecord(Integer.parseInt(payment.get("OrderId").toString()), payment);
		return Response.ok().entity("OK").build();
	}

	@POST
	@Path("/check_subscription_change")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkPlanChange(Map<String, Object> request) {
		// This endpoint uses fixed English messages, not localized ones, and answers with a
		// "message" key instead of "error".
		Integer workspaceId = CastUtils.getIntegerValue(request.get("workspaceId"));
		if (workspaceId == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(Collections.singletonMap("message", "Please provide workspaceId")).build();
		}

		Integer newUserCount = CastUtils.getIntegerValue(request.get("newUserCount"));
		// At least one user is required; for example, 0 yields "Illegal newUserCount value: 0".
		if (newUserCount == null || newUserCount < 1) {
			return Response.status(Response.Status.BAD_REQUEST).entity(Collections.singletonMap("message", "Illegal newUserCount value: " + newUserCount)).build();
		}

		// A null plan from the parse, whether the field is absent or not recognised, is refused.
		LicenseModule newPlan = LicenseModule.fromString(CastUtils.getStringValue(request.get("newPlan")));
		if (newPlan == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(Collections.singletonMap("message", "Please provide newPlan")).build();
		}

		EntityDTO currentWorkspaceDTO = QueryUtils.getRecordById("Workspace", workspaceId);
		if (currentWorkspaceDTO == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(Collections.singletonMap("message", "Workspace with id " + workspaceId + " not found")).build();
		}
		// The current plan is not null-checked here and is passed as read from tariff_name.
		LicenseModule currentPlan = LicenseModule.fromString(currentWorkspaceDTO.getAsString("tariff_name"));

		try {
			Integer currentUserCount = currentWorkspaceDTO.getAsInteger("user_count");
			// The validation reports a refused change by throwing. Any exception is logged and
			// returned as 403 with its cause message.
			WorkspaceSystemLogic.validateTariffSettingsChange(
					workspaceId, currentPlan, currentUserCount, newPlan, newUserCount);
			return Response.ok().entity(Collections.singletonMap("message", "OK")).build();
		} catch (Exception e) {
			log.error("checkPlanChange failed: " + ExceptionUtils.getCauseMessage(e), e);
			return Response.status(Response.Status.FORBIDDEN).entity(Collections.singletonMap("message", ExceptionUtils.getCauseMessage(e))).build();
		}
	}

	/**
	 * For example, ("url", u) gives the body {"url": u} with status 200.
	 */
	private Response getOKResponse(String fieldName, Object fieldValue) {
		return Response.ok().entity(
				Collections.singletonMap(fieldName, fieldValue)
		).build();
	}

	private Response getBadRequestResponse(String errorMessage) {
		// Falls back to the raw message name when no localized text is returned, so the body is
		// never a null message.
		String message = CommonUtils.nullSub(LocalizationUtils.getLocalizedSystemMessage(errorMessage), errorMessage);
		return Response.status(Response.Status.BAD_REQUEST).entity(
				Collections.singletonMap("error", message)
		).build();
	}

	/**
	 * The given map becomes the body unchanged.
	 */
	private Response getServerErrorResponse(Map<String, Object> errorEntity) {
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorEntity).build();
	}

	private Response getWorkspaceNotFoundResponse(int workspaceId) {
		// The workspace id is passed as a message argument, and the status is 400, not 404.
		String message = LocalizationUtils.getLocalizedSystemMessage(PaymentMessage.WORKSPACE_NOT_FOUND.getName(), workspaceId);
		return Response.status(Response.Status.BAD_REQUEST).entity(
				Collections.singletonMap("error", message)
		).build();
	}
}
