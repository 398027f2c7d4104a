package cx.ath.kgslab.wiki.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;

/**
 * Wiki Web アプリケーションのスタンドイン: localhost で SOAP サービス (…services/wiki) と
 * ファイルのアップロード (…upload.do) を受け付ける HTTP サーバ。
 */
public class WikiServer {

    private final AxisServer engine = new AxisServer(new FileProvider(WikiServer.class.getResourceAsStream("wiki.wsdd")));

    /**
     * 引数のポート (0 のとき空いているポート) でサーバを起動する。
     */
    public static HttpServer start(int port) throws IOException {
        final WikiServer wiki = new WikiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("services/wiki")) {
                    wiki.soap(exchange);
                } else if (path.endsWith("upload.do")) {
                    wiki.upload(exchange);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * 引数のポート (省略時 8080) で起動し、止められるまで応答する。
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("wiki: http://localhost:" + server.getAddress().getPort() + "/wiki/");
    }

    /**
     * リクエストを Axis のエンジンへ渡し、応答かフォールトを返す。
     */
    private void soap(HttpExchange exchange) throws Exception {
        MessageContext context = new MessageContext(engine);
        context.setRequestMessage(new Message(exchange.getRequestBody(), false,
                exchange.getRequestHeaders().getFirst("Content-Type"), null));
        context.setTargetService("wiki");
        Message response;
        int status = 200;
        try {
            engine.invoke(context);
            response = context.getResponseMessage();
        } catch (AxisFault fault) {
            response = new Message(fault);
            status = 500;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        response.writeTo(body);
        exchange.getResponseHeaders().set("Content-Type", response.getContentType(context.getSOAPConstants()));
        send(exchange, status, body.toByteArray());
    }

    /**
     * multipart/form-data の file を &lt;アップロード先&gt;/&lt;page&gt;/&lt;ファイル名&gt; に保存する。
     */
    private void upload(HttpExchange exchange) throws Exception {
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody(),
                exchange.getRequestHeaders().getFirst("Content-Type")));
        String page = null;
        BodyPart file = null;
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            if ("page".equals(name)) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                part.getDataHandler().writeTo(value);
                page = value.toString("UTF-8");
            } else if ("file".equals(name)) {
                file = part;
            }
        }
        File dir = new File(WikiServiceImpl.UPLOAD_PATH, page);
        dir.mkdirs();
        Files.copy(file.getInputStream(), new File(dir, file.getFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        send(exchange, 200, "OK".getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
