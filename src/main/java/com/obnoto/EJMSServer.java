/*
 * Builds a signed request for a remote HTTP service, sends it by POST or GET, and wraps the
 * outcome in an EJMSResponse. send checks the required fields and fills in defaults, then calls
 * getFinalUrlParameter. That method splits reqData into a map alongside fixed header fields and
 * hands both to getUrlParameter, which sorts, MD5-signs and URL-encodes them. The resulting query
 * string goes either into the POST body through sendByPost or after a "?" through sendByGet. Both
 * senders follow the same flow: open the connection with fixed timeouts, read the body, and map
 * each failure to a status and error code from EJMSConstant instead of throwing.
 */
package com.obnoto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EJMSServer {
	private static final Logger logger = Logger.getLogger(EJMSServer.class);
	
	/**
	 * 判断字符串是否为空。
	 * @param str
	 * @return
	 */
	private static boolean isEmpty(String str){
		// Only null and "" count as empty, so a string of spaces passes the check.
		if(null == str || "".equals(str)){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 发送请求方法
	 * @param version 版本号
	 * @param service 服务名
	 * @param partner 商户号
	 * @param signType 签名方式
	 * @param inputCharset 字符集
	 * @param format 返回格式
	 * @param url 请求URL
	 * @param reqData 请求参数,格式: AC=1&B=1异或req_data=AC=1&B=1两种
	 * @param key 签名密钥
	 * @param sendMethod 发送方式,为空时默认使用POST方式。
	 * @return EJMSResponse 返回封装的EJMSResponse对象
	 */
	public static EJMSResponse send(String version, String service, String partner,
			String signType, String inputCharset, String format, String url,
			String reqData, String key, String sendMethod) {
		logger.info("EJMSServer.send方法执行开始。");
		// The key is masked here so the signing secret never reaches the log.
		logger.info(new StringBuilder().append("方法参数：")
				.append("version[").append(version).append("]")
				.append("service[").append(service).append("]")
				.append("partner[").append(partner).append("]")
				.append("signType[").append(signType).append("]")
				.append("inputCharset[").append(inputCharset).append("]")
				.append("format[").append(format).append("]")
				.append("url[").append(url).append("]")
				.append("reqData[").append(reqData).append("]")
				.append("key[").append("******").append("]")
				.append("sendMethod[").append(sendMethod).append("]")
				.toString());
		//必输字段判断
		if(isEmpty(version) || isEmpty(service) || isEmpty(partner)
				|| isEmpty(url) || isEmpty(reqData)){
			// signType, inputCharset, format, key and sendMethod are optional, but these five must
			// be non-empty or the request is refused with ERR_PARAM_NULL before any network
			// access.
			logger.info("请求参数为空");
			EJMSResponse response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_PARAM_NULL, 
					"请求参数为空。", "");
			logger.info("EJMSServer.send方法执行结束。");
			return response;
		}
		//发送方式
		if(null == sendMethod || "".equals(sendMethod)){
			// Any value other than exactly "post" later selects GET, so "POST" in upper case is
			// sent as GET.
			sendMethod = EJMSConstant.POST;
		}
		//签名方式
		if(null == signType || "".equals(signType)){
			signType = EJMSConstant.MD5;
		}
		//字符集
		if(null == inputCharset || "".equals(inputCharset)){
			inputCharset = EJMSConstant.UTF8;
		}
		//返回格式
		if(null == format || "".equals(format)){
			format = EJMSConstant.STR;
		}
		String paramContent = "";
		//组装最终的发送内容
		try{
			// Any exception from building or signing is reported as ERR_SIGN, including the one
			// thrown when the MD5 digest comes back null.
			paramContent = getFinalUrlParameter(version,service,partner,format,reqData,key,
					signType,inputCharset);
			logger.info(new StringBuilder().append("paramContent:").append(paramContent).toString());
			}catch(Exception e){
			logger.info("签名异常。");
			EJMSResponse response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_SIGN, 
					"签名异常。", "");
			logger.info("EJMSServer.send方法执行结束。");
			return response;
		}
		//发送请求
		EJMSResponse response = null;
		if(EJMSConstant.POST.equals(sendMethod)){
			//采用POST方式发送数据
			response = sendByPost(url,paramContent,inputCharset);
		}else{
			//采用GET方式发送数据
			String reqUrl = url + "?" + paramContent;
			// The whole parameter string rides in the query, as url + "?version=1.0&service=...".
			response = sendByGet(reqUrl,inputCharset);
		}
		logger.info("EJMSServer.send方法执行结束。");
		return response;
	}
	
	/**
	 * 发送请求方法，POST方式提交数据
	 * @param reqUrl 请求地址
	 * @param reqData 请求参数,格式: AC=1&B=1,且进行URLEncoder封装
	 * @param inputCharset 请求参数及返回流的字符集
	 * @return return EJMSResponse 返回封装的EJMSResponse对象
	 */
	public static EJMSResponse sendByPost(String reqUrl, String reqData,String inputCharset) {
		logger.info("EJMSServer.sendByPost方法执行开始。");
		logger.info(new StringBuilder().append("url:").append(reqUrl).toString());
		logger.info(new StringBuilder().append("paramContent:").append(reqData).toString());
		EJMSResponse response = new EJMSResponse();
		
		//必输字段判断
		if(isEmpty(reqUrl) || isEmpty(reqData)){
			logger.info("请求参数为空");
			response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_PARAM_NULL, 
					"请求参数为空。", "");
			logger.info("EJMSServer.sendByPost方法执行结束。");
			return response;
		}
		//URL集合
		URLConnection conn = null;
		InputStream in = null;
		OutputStreamWriter out = null;
		BufferedReader rd = null;
		
		URL url = null;
		String line = null;
		//默认为5秒
		String connectiontimeout = EJMSConstant.INF_CONN_TIME_OUT;
		//默认为10秒
		String readtimeout = EJMSConstant.INF_READ_TIME_OUT;
		try {
			url = new URL(reqUrl);
			conn = url.openConnection();
			// The timeout constants are strings and are parsed here: 5000 ms to connect and 10000
			// ms to read.
			conn.setConnectTimeout( Integer.parseInt(connectiontimeout));
			conn.setReadTimeout( Integer.parseInt(readtimeout));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The body must be written and the writer closed before getInputStream, which sends
			// the request and waits for the reply.
			out = new OutputStreamWriter(conn.getOutputStream(), inputCharset);
			out.write(reqData);
			out.flush();
			out.close();
			in = conn.getInputStream();
			// If the charset name is unsupported, this constructor throws while in is already
			// open, so the catch below still has in to close.
			rd = new BufferedReader(new InputStreamReader(in, inputCharset));
		} catch (IOException e) {
			// Every IOException in the block above is reported as ERR_ACCESS_TIME_OUT, including a
			// malformed URL or an HTTP error status surfacing from getInputStream.
			logger.info(new StringBuilder().append("访问远程服务器超时：<").append(reqUrl).append(">").toString());
			response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_ACCESS_TIME_OUT, 
					"访问远程服务器超时。", "");
			try {
				if(rd!=null){
					rd.close();
				}
				if(in!=null){
					in.close();
				}
			} catch (IOException e1) {
				logger.info(new StringBuilder().append("访问远程服务器超时：<")
				.append(reqUrl).append(">，关闭读取流异常。").toString());
				// A failure while closing replaces the timeout result with
				// ERR_ACCESS_TIME_OUT_CLOSE.
				response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_ACCESS_TIME_OUT_CLOSE, 
						"访问远程服务器超时，关闭读取流异常。", "");
				logger.info("EJMSServer.sendByPost方法执行结束。");
				return response;
			}
			logger.info("EJMSServer.sendByPost方法执行结束。");
			return response;
		}
		StringBuffer result = new StringBuffer();
		String strResponse = "";
		try {
			// Each line is trimmed, blank lines are dropped, and the rest are joined with no
			// separator, so "a\n\n b " becomes "ab".
			while ((line = rd.readLine()) != null) {
				if (line.trim().length() > 0) {
					result.append(line.trim());
				}
			}
			strResponse = result.toString();			
		} catch (IOException e) {
			logger.info(new StringBuilder().append("读取远程服务器返回流异常：<").append(reqUrl).append(">").toString());
			// A failure mid-read reuses the code ERR_ACCESS_TIME_OUT with its own message, and the
			// finally block still closes the streams.
			response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_ACCESS_TIME_OUT, 
					"读取远程服务器返回流异常。", "");
			logger.info("EJMSServer.sendByPost方法执行结束。");
			return response;
		}finally{
			try {
				if(rd!=null){
					rd.close();
				}
				if(in!=null){
					in.close();
				}
			} catch (IOException e) {
				logger.info("读取远程服务器返回流后关闭读取流异常。");
			}
		}
		logger.info(new StringBuilder().append("返回流:[").append(strResponse).append("]").toString());
		//判断返回流是否空,并组装EJMSResponse对象
		if(null != strResponse && !"".equals(strResponse)){
			response = new EJMSResponse(EJMSConstant.SUCCESS, EJMSConstant.INF_NO_ERROR, 
					"", strResponse);
		}else{
			response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_RESPONSE_NULL, 
					"返回流为空。", "");
			logger.info("EJMSServer.sendByPost方法执行结束。");
			return response;
		}
		logger.info("EJMSServer.sendByPost方法执行结束。");
		return response;
	}
	
	/**
	 * 发送请求方法：GET方式传输请求参数
	 * @param reqUrl 请求地址,含请求参数
	 * @param inputCharset 返回流的字符集
	 * @return return EJMSResponse 返回封装的EJMSResponse对象
	 */
	public static EJMSResponse sendByGet(String reqUrl,String inputCharset) {
		// Mirrors sendByPost except that nothing is written, so the parameters must already be in
		// reqUrl.
		logger.info("EJMSServer.sendByGet方法执行开始。");
		EJMSResponse response = new EJMSResponse();
		
		//必输字段判断
		if(isEmpty(reqUrl)){
			logger.info("请求参数为空");
			response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_PARAM_NULL, 
					"请求参数为空。", "");
			logger.info("EJMSServer.sendByGet方法执行结束。");
			return response;
		}
		//URL集合
		URLConnection conn = null;
		InputStream in = null;
		BufferedReader rd = null;
		
		URL url = null;
		String line = null;
		//默认为5秒
		String connectiontimeout = EJMSConstant.INF_CONN_TIME_OUT;
		//默认为10秒
		String readtimeout = EJMSConstant.INF_READ_TIME_OUT;
		try {
			url = new URL(reqUrl);
			conn = url.openConnection();
			conn.setConnectTimeout( Integer.parseInt(connectiontimeout));
			conn.setReadTimeout( Integer.parseInt(readtimeout));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			in = conn.getInputStream();
			rd = new BufferedReader(new InputStreamReader(in, inputCharset));
		} catch (IOException e) {
			// Any IOException here is mapped to ERR_ACCESS_TIME_OUT, as in sendByPost.
			logger.info(new StringBuilder().append("访问远程服务器超时：<").append(reqUrl).append(">").toString());
			response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_ACCESS_TIME_OUT, 
					"访问远程服务器超时。", "");
			try {
				if(rd!=null){
					rd.close();
				}
				if(in!=null){
					in.close();
				}
			} catch (IOException e1) {
				logger.info(new StringBuilder().append("访问远程服务器超时：<")
				.append(reqUrl).append(">，关闭读取流异常。").toString());
				response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_ACCESS_TIME_OUT_CLOSE, 
						"访问远程服务器超时，关闭读取流异常。", "");
				logger.info("EJMSServer.sendByGet方法执行结束。");
				return response;
			}
			logger.info("EJMSServer.sendByGet方法执行结束。");
			return response;
		}
		StringBuffer result = new StringBuffer();
		String strResponse = "";
		try {
			while ((line = rd.readLine()) != null) {
				if (line.trim().length() > 0) {
					result.append(line.trim());
				}
			}
			
			strResponse = result.toString();
			
		} catch (IOException e) {
			logger.info(new StringBuilder().append("读取远程服务器返回流异常：<").append(reqUrl).append(">").toString());
			response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_ACCESS_TIME_OUT, 
					"读取远程服务器返回流异常。", "");
			logger.info("EJMSServer.sendByGet方法执行结束。");
			return response;
		}finally{
			try {
				if(rd!=null){
					rd.close();
				}
				if(in!=null){
					in.close();
				}
			} catch (IOException e) {
				logger.info("读取远程服务器返回流后关闭读取流异常");
			}
		}
		logger.info(new StringBuilder().append("返回流:[").append(strResponse).append("]").toString());
		//判断返回流是否空,并组装EJMSResponse对象
		if(null != strResponse && !"".equals(strResponse)){
			response = new EJMSResponse(EJMSConstant.SUCCESS, EJMSConstant.INF_NO_ERROR, 
					"", strResponse);
		}else{
			response = new EJMSResponse(EJMSConstant.FAIL, EJMSConstant.ERR_RESPONSE_NULL, 
					"返回流为空。", "");
			logger.info("EJMSServer.sendByGet方法执行结束。");
			return response;
		}
		logger.info("EJMSServer.sendByGet方法执行结束。");
		return response;
	}
	
	/**
	 * 获取最终URL参数
	 * @param version 版本号
	 * @param service 服务名
	 * @param partner 商户号
	 * @param format 返回格式
	 * @param reqData 请求参数
	 * @param keyValue MD5验签Key
	 * @param signType 验签方式
	 * @param inputCharset 字符集格式编码
	 * @return
	 * @throws Exception 
	 */
	public static String getFinalUrlParameter(String version,String service,String partner,
			String format,String reqData, String keyValue,String signType,String inputCharset) throws Exception{
		// all holds the fixed header fields plus every request parameter and feeds the signature.
		// other holds only the request parameters and forms the tail of the URL.
		Map<String, String> all = new HashMap<String, String>();
		all.put("version", version);
		all.put("service", service);
		all.put("partner", partner);
		all.put("sign_type", signType);
		all.put("input_charset", inputCharset);
		SimpleDateFormat sdf=new SimpleDateFormat(EJMSConstant.DATA_PATTERN);
		// The current local time to the second is signed too, so the signature changes from one
		// second to the next.
		String ts = sdf.format(new Date());
		all.put("ts", ts);
		all.put("format", format);
		Map<String, String> other = new HashMap<String, String>();
		// reqData of the form "req_data=AC=0&AA=1&B=3" becomes one parameter req_data with value
		// "AC=0&AA=1&B=3". The length test sends a bare "req_data=" to the split branch instead,
		// where it yields an empty value that is skipped later.
		if(reqData.length()>9&&reqData.substring(0,9).equals("req_data=")){
			//存入全部参数集合
			all.put("req_data", reqData.substring(9));
			other.put("req_data", reqData.substring(9));
		}else{
			String [] paramValues = reqData.split("&");
			for(String paramValue:paramValues){
				// The limit of 2 keeps any later '=' in the value, so "A=x=y" gives A -> "x=y".
				// Pieces without '=' are dropped, a repeated name keeps its last value, and a name
				// matching a header field such as version replaces that field in all.
				String [] nameValue = paramValue.split("=", 2);
				if(nameValue.length>1){//即:param=value
					//存入全部参数集合
					all.put(nameValue[0], nameValue[1]);
					other.put(nameValue[0], nameValue[1]);
				}
			}
		}
		String paramStr = getUrlParameter(all, other, keyValue, signType, inputCharset);
		all = null;
		other = null;
		return paramStr;
	}
	/**
	 * 获取URL参数
	 * @param allParams 所有参数
	 * @param reqParams 转发参数
	 * @param keyValue MD5验签Key
	 * @param signType 验签方式
	 * @param inputCharset 字符集格式编码
	 * @return
	 * @throws Exception 
	 */
	public static String getUrlParameter(Map<String, String> allParams, Map<String, String> reqParams,
			String keyValue, String signType, String inputCharset
			) throws Exception {
		//key值排序
		List<String> keys4all = new ArrayList<String>(allParams.keySet());
		// Natural String order is case-sensitive, so upper-case names sort first: AA, AC, B,
		// format, input_charset, partner, service, sign_type, ts, version.
		Collections.sort(keys4all);
		List<String> keys4req = new ArrayList<String>(reqParams.keySet());
		Collections.sort(keys4req);

		// urlParameter starts with the header fields in a fixed order, each value encoded in
		// inputCharset. sign is inserted as is, since the MD5 result is lower-case hex.
		StringBuffer prestr = new StringBuffer();
		StringBuffer urlParameter = new StringBuffer();
		// 按key顺序拼接非空参数作为签名原串
		int start = 0;
		// The signature source is each non-blank key followed directly by its value, with no
		// separators. For reqData "AC=0&AA=1&B=3" it starts "AA1AC0B3format" and ends with the
		// version entry.
		for (int i = 0; i < keys4all.size(); i++) {
			String key4all = keys4all.get(i);
			String value4all = allParams.get(key4all);
			if (null == value4all || value4all.trim().length() == 0) {
				if (i == start) {
					start++;
				}
			} else {
					prestr.append(key4all + value4all);
			}
		}
		logger.debug("签名原串：" + prestr);
		//生成签名
		String sign ="";
		if(EJMSConstant.MD5.equals(signType)){
			// The key is appended to the source, and the digest always uses UTF-8 whatever
			// inputCharset is. For any signType other than MD5, sign stays empty.
			sign = MD5.getKeyedDigestUTF8(prestr + keyValue, EJMSConstant.UTF8);
			if(sign == null){
				logger.debug("签名异常。");
				throw new Exception();
			}
			logger.debug("签名后串："+sign);
		}
		
		//预组装请求参数前半部分URL
		urlParameter.append("version=" + URLEncoder.encode(allParams.get("version"), inputCharset)
				+ "&service=" + URLEncoder.encode(allParams.get("service"), inputCharset)
				+ "&partner=" + URLEncoder.encode(allParams.get("partner"), inputCharset)
				+ "&sign_type=" + URLEncoder.encode(allParams.get("sign_type"), inputCharset)
				+ "&sign="+sign+ "&input_charset="+ URLEncoder.encode(allParams.get("input_charset"), inputCharset)
				+ "&ts=" + URLEncoder.encode(allParams.get("ts"), inputCharset)
				+ "&format=" + URLEncoder.encode(allParams.get("format"), inputCharset));
		//累加请求参数后半部分URL
		for (int i = 0; i < keys4req.size(); i++) {
			// Request parameters follow in sorted order, skipping blank values. Names are appended
			// unencoded, and only values pass through URLEncoder.
			String key4req = keys4req.get(i);
			String value4req = reqParams.get(key4req);
			if (null == value4req || value4req.trim().length() == 0) {
				if (i == start) {
					start++;
				}
			} else {
					urlParameter.append("&" + key4req + "=" + URLEncoder.encode(value4req, inputCharset));
			}
		}
		allParams = null;
		reqParams = null;
		return urlParameter.toString();
	}
	public static void main(String [] args){
		// Sends one request in each reqData form by GET, exercising both parsing paths.
		EJMSServer.send("1.0", "19pay","19e", "MD5", "utf-8", "", "http://pay.example/pu/directPay.do", "AC=0&AA=1&B=3","YOUR_KEY","get");
		EJMSServer.send("1.0", "19pay","19e", "MD5", "utf-8", "", "http://pay.example/pu/directPay.do", "req_data=AC=0&AA=1&B=3","YOUR_KEY","get");
		
	}
}
