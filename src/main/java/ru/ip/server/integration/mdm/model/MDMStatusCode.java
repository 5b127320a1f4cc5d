/*
 * Three HTTP-style status codes for a processed message, each with a description and a success
 * flag. Only 200 is flagged true, while 400 and 500 send the reader to the detailed resultCode
 * from MDMResultCode.
 */
package ru.ip.server.integration.mdm.model;

public enum MDMStatusCode {
	
	  
	  CODE_200(200, "Сообщение обработано", true), 
	  CODE_400(400, "При обработке сообщения возникла ошибка чтения. Подробности в resultCode, Description ответа.", false), 
	  CODE_500(500, "При обработке сообщения возникла ошибка выполнения. Подробности в resultCode, Description ответа.", false);   
	  
	
	Integer statusCode;
	String description;
	Boolean result;
	
	private MDMStatusCode(Integer statusCode, String description, Boolean result) {
		this.statusCode = statusCode;
		this.description = description;
		this.result = result;
	}
	
	public Integer getStatusCode() {
		return statusCode;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Boolean getResult() {
		return result;
	}

}
