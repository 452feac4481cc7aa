package com.obnoto;

public interface EJMSConstant {
	 //数据的格式样式yyyyMMddHHmmss 
	 String DATA_PATTERN = "yyyyMMddHHmmss";
	
	 //参数发送Method方式:POST方式
	 String POST = "post";
	 
	//参数发送Method方式:GET方式
	 String GET = "get";
	
	 //签名方式
	 String MD5 = "MD5";
	 String HMAC = "HMAC";//暂未支持HMAC方式签名。
	 
	 //字符集编码方式
	 String UTF8 = "UTF-8";
	 String GBK = "GBK";
	 
	 //返回的格式
	 String XML = "xml";
	 String JSON = "json";
	 String STR = "string";
	
	 //返回状态
	 String SUCCESS = "0";//成功
	 String FAIL = "1";//失败
	 
	 //Code:返回错误码、失败返回。
	 String INF_NO_ERROR = "0000";//无错误信息。
	 String ERR_PARAM_NULL = "2001";//请求参数为空。
	 String ERR_ACCESS_TIME_OUT = "2002";//访问远程服务器超时。
	 String ERR_ACCESS_TIME_OUT_CLOSE = "2003";//访问远程服务器超时后，关闭读取流异常。
	 String ERR_RESPONSE_NULL = "2004";//返回流为空。
	 String ERR_SIGN = "2005";//签名异常。
	 
	 //固定常量
	 public String INF_CONN_TIME_OUT = "5000";//默认连接超时时间(毫秒)
	 public String INF_READ_TIME_OUT = "10000";//默认读取超时时间(毫秒)
}
