/*
 * 支付网关替身(stand-in)：代替无法访问的EJMS支付网关，不校验签名，不做任何支付。
 * 启动：java stubs/PayGateway.java [端口]，默认8080，只监听127.0.0.1。
 * 接收任意路径的GET/POST请求(也可作为Java的HTTP代理被访问)，按UTF-8解码表单参数，
 * 返回一行：方法 路径 以及按参数名排序的 name=value，以空格分隔。
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class PayGateway {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String form = "POST".equals(exchange.getRequestMethod())
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery();
			Map<String, String> params = new TreeMap<String, String>();
			if (form != null) {
				for (String pair : form.split("&")) {
					String[] nameValue = pair.split("=", 2);
					if (nameValue[0].length() > 0) {
						params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
								nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
					}
				}
			}
			StringBuilder reply = new StringBuilder(exchange.getRequestMethod())
					.append(' ').append(exchange.getRequestURI().getPath());
			for (Map.Entry<String, String> param : params.entrySet()) {
				reply.append(' ').append(param.getKey()).append('=').append(param.getValue());
			}
			byte[] body = reply.append('\n').toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("PayGateway stand-in listening on 127.0.0.1:" + port);
	}
}
