package com.id.gemtex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.id.idlogik.app.ResultItem;
import com.id.idlogik.app.ResultItemType;
import com.id.idlogik.app.Task;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the REST service server at protocol://host:port. Each request is a JSON
 * object sent by POST, each answer a JSON object:
 * <ul>
 * <li>/login {"licence"}: {"session", "message"} when the licence is accepted, else {"message"};</li>
 * <li>/call {"session", "service", "parameter": {name: value}}: {"resultItems": [value, ...]},
 * else {"message"};</li>
 * <li>/logout {"session"}.</li>
 * </ul>
 */
public class IdLogikRestfulClient {
    private final String protocol;
    private final String host;
    private final int port;
    private String licence;
    /** Set by a login whose licence the server accepted. */
    private String session;

    public IdLogikRestfulClient(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    /**
     * Logs in with the licence and returns the server's message. When the server refuses the
     * licence, the client stays logged out.
     */
    public String login() throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("licence", licence);
        JsonObject answer = post("login", request);
        if (answer.has("session")) {
            session = answer.get("session").getAsString();
        }
        return message(answer);
    }

    /**
     * Calls the task's service with its parameters and adds each value the server returns to the
     * task's result items. A call the server refuses throws an IOException with its message.
     */
    public void call(Task task) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("session", session);
        request.addProperty("service", task.getServiceName());
        JsonObject parameter = new JsonObject();
        for (String name : task.getParameter().stringPropertyNames()) {
            parameter.addProperty(name, task.getParameter().getProperty(name));
        }
        request.add("parameter", parameter);
        JsonObject answer = post("call", request);
        if (!answer.has("resultItems")) {
            throw new IOException(String.format("Service '%s' refused: %s", task.getServiceName(), message(answer)));
        }
        for (JsonElement value : answer.getAsJsonArray("resultItems")) {
            task.getResultItems().add(new ResultItem(ResultItemType.STRING, value.getAsString()));
        }
    }

    /**
     * Ends the session, if there is one.
     */
    public void logout() throws IOException {
        if (session == null) return;
        JsonObject request = new JsonObject();
        request.addProperty("session", session);
        session = null;
        post("logout", request);
    }

    private JsonObject post(String path, JsonObject request) throws IOException {
        URL url;
        try {
            url = new URI(protocol, null, host, port, "/" + path, null, null).toURL();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException(String.format("HTTP %d from %s", status, url));
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String message(JsonObject answer) {
        return answer.has("message") ? answer.get("message").getAsString() : "";
    }
}
