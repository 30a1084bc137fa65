/*
 * Stand-in for the maker's card recognition server, which can't be had here. It listens on
 * 127.0.0.1 on a free port and answers POST /api/CardRecognition: it reads the posted OCRContent
 * JSON, decodes its base64 image and replies with JSON computed from it: the card type and side it
 * was sent, the image's width and height, and the text that tesseract reads from the image.
 * Any other path or method gets 404 or 405, a body it can't read gets 400. Not part of the SDK.
 */
package recognitionserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import ocr.TesseractOcr;

public final class RecognitionServer {

    private final HttpServer server;

    private RecognitionServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static RecognitionServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", RecognitionServer::handle);
        server.start();
        return new RecognitionServer(server);
    }

    /**
     * The base URL to pass to OcrRecognizer.init as "url", without a trailing slash.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/api/CardRecognition")) {
                reply(exchange, 404, error("not found"));
            } else if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, error("POST only"));
            } else {
                reply(exchange, 200, recognize(exchange));
            }
        } catch (RuntimeException | IOException e) {
            reply(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private static JsonObject recognize(HttpExchange exchange) throws IOException {
        JsonObject content = new Gson().fromJson(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        byte[] image = Base64.getDecoder().decode(content.get("image").getAsString());
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            throw new IOException("the image can't be decoded");
        }
        JsonObject result = new JsonObject();
        result.addProperty("Code", 0);
        result.addProperty("CardType", content.get("cardType").getAsString());
        result.addProperty("CardSide", content.get("cardSide").getAsString());
        result.addProperty("Width", picture.getWidth());
        result.addProperty("Height", picture.getHeight());
        result.addProperty("Text", TesseractOcr.read(image));
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("Code", -1);
        result.addProperty("Describe", message);
        return result;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
