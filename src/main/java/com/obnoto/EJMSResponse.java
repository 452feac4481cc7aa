package com.obnoto;

/**
 * 请求返回对象：封装EJMSServer发送请求后的返回结果。
 */
public class EJMSResponse {
	//返回状态:EJMSConstant.SUCCESS或FAIL
	private String status;
	//返回码:EJMSConstant.INF_NO_ERROR或ERR_开头的错误码
	private String code;
	//错误信息,成功时为空串
	private String msg;
	//远程服务器返回的内容,失败时为空串
	private String data;
	
	/**
	 * Leaves every field null; only the four-argument constructor sets them.
	 */
	public EJMSResponse() {
	}
	
	/**
	 * 构造返回对象
	 * @param status 返回状态
	 * @param code 返回码
	 * @param msg 错误信息
	 * @param data 返回内容
	 */
	public EJMSResponse(String status, String code, String msg, String data) {
		this.status = status;
		this.code = code;
		this.msg = msg;
		this.data = data;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public String getData() {
		return data;
	}
}
