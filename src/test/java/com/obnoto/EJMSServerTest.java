package com.obnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * EJMSServer测试：在127.0.0.1上启动记录请求的HttpServer。
 */
public class EJMSServerTest {
	private HttpServer server;
	private String url;
	/**
	 * Tests set this before calling EJMSServer, because the handler reads it on every request.
	 */
	private String reply = "OK";
	//收到的请求:方法、Host头、路径、表单参数
	private final List<String[]> requests = new ArrayList<String[]>();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, so url must be built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// For a POST only the first line of the body is kept. For a GET the raw query is kept,
			// so values stay percent-encoded until params decodes them.
			String form = "POST".equals(exchange.getRequestMethod())
					? new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine()
					: exchange.getRequestURI().getRawQuery();
			requests.add(new String[] { exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
					exchange.getRequestURI().getPath(), form });
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// With the JDK server a length of 0 would mean chunked output, so an empty reply is
			// sent as -1, which means no body at all.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pu/directPay.do";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * TreeMap orders names by String.compareTo, so upper-case names come before lower-case ones.
	 * Only values are decoded, and a pair without '=' fails the test.
	 */
	private static Map<String, String> params(String form) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			assertEquals(pair, 2, nameValue.length);
			params.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		return params;
	}

	//检查公共参数及签名:其余参数按名排序,名+值拼接,再加密钥
	private static Map<String, String> signedParams(String form, String key) throws IOException {
		// For example, the default POST test builds the string "AA1AC0B3DYQ==" first, then the
		// lower-case common fields, leaving out sign.
		Map<String, String> params = params(form);
		StringBuilder prestr = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!"sign".equals(param.getKey())) {
				prestr.append(param.getKey()).append(param.getValue());
			}
		}
		assertEquals(MD5.getKeyedDigestUTF8(prestr + key, "UTF-8"), params.get("sign"));
		assertEquals("1.0", params.get("version"));
		assertEquals("pay", params.get("service"));
		assertEquals("p1", params.get("partner"));
		assertEquals("MD5", params.get("sign_type"));
		assertEquals("UTF-8", params.get("input_charset"));
		// ts must be exactly 14 digits, whatever time it holds.
		assertTrue(params.get("ts").matches("\\d{14}"));
		assertEquals("string", params.get("format"));
		return params;
	}

	@Test
	public void sendPostsSignedParametersByDefault() throws IOException {
		reply = "RESULT=中文";
		// sign_type, input_charset and format are passed empty, yet signedParams expects MD5,
		// UTF-8 and string, so the empty values must be replaced by these defaults.
		EJMSResponse response = EJMSServer.send("1.0", "pay", "p1", "", "", "", url, "AC=0&AA=1&B=3&D=YQ==", "k", "");
		assertEquals(EJMSConstant.SUCCESS, response.getStatus());
		assertEquals(EJMSConstant.INF_NO_ERROR, response.getCode());
		assertEquals("RESULT=中文", response.getData());
		assertEquals("POST", requests.get(0)[0]);
		Map<String, String> params = signedParams(requests.get(0)[3], "k");
		assertEquals("0", params.get("AC"));
		assertEquals("1", params.get("AA"));
		assertEquals("3", params.get("B"));
		assertEquals("YQ==", params.get("D"));
		// There are 8 common fields (version, service, partner, sign_type, input_charset, ts,
		// format and sign) plus the 4 business fields, giving 12.
		assertEquals(12, params.size());
	}

	@Test
	public void sendByGetPutsParametersInQuery() throws IOException {
		EJMSResponse response = EJMSServer.send("1.0", "pay", "p1", "MD5", "UTF-8", "string", url, "AC=0&AA=1", "k", "get");
		assertEquals(EJMSConstant.INF_NO_ERROR, response.getCode());
		assertEquals("GET", requests.get(0)[0]);
		Map<String, String> params = signedParams(requests.get(0)[3], "k");
		assertEquals("0", params.get("AC"));
		assertEquals("1", params.get("AA"));
	}

	@Test
	public void sendReqDataAsOneParameter() throws IOException {
		// The value keeps its '&' and '=' after params splits the form, so it must have been
		// percent-encoded as a single parameter. That gives 8 common fields plus req_data, which
		// is 9.
		EJMSServer.send("1.0", "pay", "p1", "", "", "", url, "req_data=AC=0&AA=1&B=3", "k", "");
		Map<String, String> params = signedParams(requests.get(0)[3], "k");
		assertEquals("AC=0&AA=1&B=3", params.get("req_data"));
		assertEquals(9, params.size());
	}

	@Test
	public void sendWithoutRequiredFieldSendsNothing() {
		// An empty service must give FAIL with ERR_PARAM_NULL before any request reaches the
		// server.
		EJMSResponse response = EJMSServer.send("1.0", "", "p1", "", "", "", url, "AC=0", "k", "");
		assertEquals(EJMSConstant.FAIL, response.getStatus());
		assertEquals(EJMSConstant.ERR_PARAM_NULL, response.getCode());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void sendByPostFailures() throws IOException {
		int closedPort;
		// The socket is closed before use, so nothing is expected to listen on that port and the
		// connection should be refused, which the test expects as ERR_ACCESS_TIME_OUT.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		EJMSResponse response = EJMSServer.sendByPost("http://127.0.0.1:" + closedPort + "/", "a=1", "UTF-8");
		assertEquals(EJMSConstant.FAIL, response.getStatus());
		assertEquals(EJMSConstant.ERR_ACCESS_TIME_OUT, response.getCode());
		// An empty reply reaches the client as a response with no body, which must map to
		// ERR_RESPONSE_NULL.
		reply = "";
		response = EJMSServer.sendByPost(url, "a=1", "UTF-8");
		assertEquals(EJMSConstant.FAIL, response.getStatus());
		assertEquals(EJMSConstant.ERR_RESPONSE_NULL, response.getCode());
	}

	@Test
	public void mainSendsTwoGetsThroughProxy() throws IOException {
		// The test server is set as the HTTP proxy, so main's requests to pay.example arrive here
		// with that Host header. The properties are cleared in finally so that later tests connect
		// directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			EJMSServer.main(new String[0]);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(2, requests.size());
		for (String[] request : requests) {
			assertEquals("GET", request[0]);
			assertEquals("pay.example", request[1]);
			assertEquals("/pu/directPay.do", request[2]);
			Map<String, String> params = params(request[3]);
			assertEquals("19pay", params.get("service"));
			assertEquals("19e", params.get("partner"));
		}
		Map<String, String> first = params(requests.get(0)[3]);
		assertEquals("0", first.get("AC"));
		assertEquals("1", first.get("AA"));
		assertEquals("3", first.get("B"));
		assertEquals("AC=0&AA=1&B=3", params(requests.get(1)[3]).get("req_data"));
	}
}
