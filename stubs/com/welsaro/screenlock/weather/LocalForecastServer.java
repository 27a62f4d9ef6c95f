/*
 * Stand-in for the OpenWeatherMap One Call server (api.openweathermap.org), which cannot be
 * reached here. A small HTTP server on this machine's loopback address answers
 * GET /data/2.5/onecall?appid=..&lon=..&lat=..&units=..&exclude=.. with the fields WeatherParser
 * reads: current.temp, current.sunrise, current.sunset, current.weather[0].icon and
 * daily[].dt / temp.min / temp.max. The answer is computed for the requested place and the
 * present time: sun times from the coordinates, temperatures from the climate of the nearest
 * place it holds (yearly mean, seasonal swing, daily range) and the icon from that place's
 * usual sky, "d" between sunrise and sunset, else "n". A wrong appid gets 401, as the real server
 * answers. A run points RemoteConfig's "weather_host" at getHost().
 */
package com.welsaro.screenlock.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LocalForecastServer {
    private static final long DAY_S = 24 * 3600;

    /** name, latitude, longitude, yearly mean °C, seasonal swing °C, daily range °C, sky icon */
    private static final Object[][] PLACES = {
            {"Berlin", 52.52, 13.40, 9.9, 9.5, 8.0, "03"},
            {"London", 51.51, -0.13, 11.3, 7.0, 7.0, "04"},
            {"New York", 40.71, -74.01, 12.9, 12.0, 8.0, "02"},
            {"Cairo", 30.04, 31.24, 22.1, 7.0, 12.0, "01"},
            {"Tokyo", 35.68, 139.69, 15.8, 10.5, 7.0, "10"},
            {"Sydney", -33.87, 151.21, 18.3, 4.5, 8.0, "02"},
            {"Singapore", 1.35, 103.82, 27.5, 0.8, 7.0, "10"},
    };

    private final String appId;
    private ServerSocket socket;
    private volatile String lastAnswer;

    public LocalForecastServer(String appId) {
        this.appId = appId;
    }

    public void start() throws IOException {
        socket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    serve(client);
                } catch (IOException | JSONException | RuntimeException e) {
                    // closed, or a broken request: the next one is served
                }
            }
        }, "LocalForecastServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** Scheme, host and port to put in RemoteConfig's "weather_host". */
    public String getHost() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /** The body of the last forecast served, or null. */
    public String getLastAnswer() {
        return lastAnswer;
    }

    private void serve(Socket client) throws IOException, JSONException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine();
        if (line == null) {
            return;
        }
        String[] requestLine = line.split(" ");
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        String[] target = requestLine[1].split("\\?", 2);
        Map<String, String> query = new HashMap<>();
        if (target.length > 1) {
            for (String pair : target[1].split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        if (!"GET".equals(requestLine[0]) || !"/data/2.5/onecall".equals(target[0])) {
            reply(client, 404, "{\"cod\":404,\"message\":\"Not found\"}");
        } else if (!appId.equals(query.get("appid"))) {
            reply(client, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
        } else {
            try {
                // Any number is taken and matched to the nearest listed place, with no range
                // check, where the real server rejects a latitude outside -90 to 90 with 400.
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                String answer = forecast(lat, lon, query.get("units"), String.valueOf(query.get("exclude")),
                        System.currentTimeMillis() / 1000).toString();
                lastAnswer = answer;
                reply(client, 200, answer);
            } catch (NullPointerException | NumberFormatException e) {
                reply(client, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            }
        }
    }

    private static void reply(Socket client, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static JSONObject forecast(double lat, double lon, String units, String exclude, long now)
            throws JSONException {
        Object[] place = nearest(lat, lon);
        double mean = (Double) place[3];
        double swing = (Double) place[4];
        double range = (Double) place[5];
        long today = now - Math.floorMod(now, DAY_S);
        long[] sun = sunTimes(lat, lon, today);
        double localHour = Math.floorMod(now, DAY_S) / 3600.0 + lon / 15;
        // Warmest at 15:00 solar time, coldest twelve hours before.
        double temp = seasonal(lat, mean, swing, today) + range / 2 * Math.cos(2 * Math.PI * (localHour - 15) / 24);
        boolean day = now >= sun[0] && now < sun[1];

        // Only the fields WeatherParser reads are built; real One Call answers also carry a
        // timezone, hourly and minutely blocks, and more values per entry, such as humidity, wind
        // and the day's morning, evening and night temperatures.
        JSONObject root = new JSONObject().put("lat", lat).put("lon", lon);
        if (!exclude.contains("current")) {
            root.put("current", new JSONObject().put("dt", now).put("sunrise", sun[0]).put("sunset", sun[1])
                    .put("temp", convert(temp, units))
                    .put("weather", new JSONArray().put(new JSONObject().put("icon", place[6] + (day ? "d" : "n")))));
        }
        if (!exclude.contains("daily")) {
            JSONArray daily = new JSONArray();
            for (int i = 0; i < 8; i++) {
                long date = today + i * DAY_S;
                double dayMean = seasonal(lat, mean, swing, date);
                // Local noon of each day, as the real server dates its daily entries.
                daily.put(new JSONObject().put("dt", date + DAY_S / 2 - Math.round(lon / 15 * 3600))
                        .put("temp", new JSONObject().put("min", convert(dayMean - range / 2, units))
                                .put("max", convert(dayMean + range / 2, units)))
                        .put("weather", new JSONArray().put(new JSONObject().put("icon", place[6] + "d"))));
            }
            root.put("daily", daily);
        }
        return root;
    }

    private static Object[] nearest(double lat, double lon) {
        Object[] best = PLACES[0];
        double bestDistance = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = lat - (Double) place[1];
            double dLon = (lon - (Double) place[2]) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    /** The day's mean temperature; the warmest day is in late July north of the equator. */
    private static double seasonal(double lat, double mean, double swing, long date) {
        double dayOfYear = (date / DAY_S) % 365.25 + 1;
        double warmest = lat >= 0 ? 200 : 17;
        return mean + swing * Math.cos(2 * Math.PI * (dayOfYear - warmest) / 365.25);
    }

    /** Sunrise and sunset (Unix seconds) of the UTC day that starts at date. */
    private static long[] sunTimes(double lat, double lon, long date) {
        double dayOfYear = (date / DAY_S) % 365.25 + 1;
        double declination = Math.toRadians(-23.44) * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365.25);
        double cosHourAngle = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        // Polar night: the sun stays down; midnight sun: it stays up all day.
        double hourAngle = cosHourAngle >= 1 ? 0 : cosHourAngle <= -1 ? Math.PI : Math.acos(cosHourAngle);
        long noon = date + DAY_S / 2 - Math.round(lon / 15 * 3600);
        long half = Math.round(hourAngle / Math.PI * DAY_S / 2);
        return new long[]{noon - half, noon + half};
    }

    private static double convert(double celsius, String units) {
        if ("metric".equals(units)) {
            return Math.round(celsius * 100) / 100.0;
        }
        if ("imperial".equals(units)) {
            return Math.round((celsius * 1.8 + 32) * 100) / 100.0;
        }
        return Math.round((celsius + 273.15) * 100) / 100.0;
    }
}
