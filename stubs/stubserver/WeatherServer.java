/*
 * Stand-in for the OpenWeatherMap HTTP API that app.weather2.WeatherApi calls: the current
 * weather (GET /data/2.5/weather) and the 5-day / 3-hour forecast (GET /data/2.5/forecast), for
 * tests and manual runs on this machine. It listens on loopback only and answers for the city
 * ids in CITIES below with just the fields the app reads: cod, id, dt, weather[0].id/description,
 * main.temp/feels_like/humidity/pressure, wind.speed/deg, sys.sunrise/sunset; forecast: cod "200"
 * and list[] with dt, main, weather and wind. Nothing is canned: every value is a deterministic
 * function of the request time and the city's base climate, so the weather changes smoothly
 * over hours and days.
 *
 * Query parameters as the app sends them: id (city id), units=metric, lang=ru; the key goes in
 * the x-api-key header. Errors as the real service gives them: 401 {"cod":401,...} without a
 * key, 404 {"cod":"404",...} for an unknown path or city id.
 *
 * Standalone: java stubserver.WeatherServer [port]   (port 0 or none = a free port; the chosen
 * base address is printed, and the app's weather base address should point at it).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    /** A city's position and base climate values. */
    record City(int id, double lat, double lon, int tzSeconds, double meanTemp, double seasonAmp,
                double dayAmp, int humidity, int pressure, double wind, int windDeg) {
    }

    /** The cities this stand-in knows (OpenWeatherMap city ids). */
    static final City[] CITIES = {
        //        id      lat      lon    tz(s)  mean  season day hum  hPa  wind deg
        new City(524901, 55.7522, 37.6156, 10800,  5.8, 13.0, 4.0, 76, 1014, 3.2, 230),   // Moscow
    };

    private static final double DAY = 86400.0;

    private final Map<Integer, City> cities = new HashMap<>();
    private HttpServer server;
    private int port = -1;

    public WeatherServer() {
        for (City c : CITIES) cities.put(c.id(), c);
    }

    /** Starts listening on 127.0.0.1 (port 0 = a free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    /** Base address to put in front of "data/2.5/weather?...", e.g. "http://127.0.0.1:8080/". */
    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            port = -1;
        }
    }

    public static void main(String[] args) throws IOException {
        WeatherServer ws = new WeatherServer();
        ws.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(ws::stop));
        System.out.println("Weather stand-in listening on " + ws.baseUrl());
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean current = path.equals("/data/2.5/weather");
            boolean forecast = path.equals("/data/2.5/forecast");
            if (!current && !forecast) {
                send(ex, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
                return;
            }
            String key = ex.getRequestHeaders().getFirst("x-api-key");
            if (key == null || key.isEmpty()) {
                send(ex, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
                return;
            }
            String id = parseQuery(ex.getRequestURI().getRawQuery()).get("id");
            City city = id == null || !id.matches("\\d{1,9}") ? null : cities.get(Integer.parseInt(id));
            if (city == null) {
                send(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            send(ex, 200, current ? currentJson(city, now) : forecastJson(city, now));
        } catch (RuntimeException e) {
            send(ex, 500, "{\"cod\":\"500\",\"message\":\"Internal error\"}");
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ------------------------------------------------------------------ weather model

    /** The weather of one city at one instant, in metric units. */
    static final class Sample {
        double temp, feelsLike, wind;
        int humidity, pressure, windDeg, code;
    }

    /** A slow, smooth pseudo-random wave in [-1, 1] for a city (sum of incommensurate sines). */
    private static double wave(City c, double t, double periodDays, int salt) {
        double seed = (c.id() % 9973) * 0.7131 + salt * 1.913;
        double x = t / DAY;
        return 0.6 * Math.sin(2 * Math.PI * x / periodDays + seed)
                + 0.4 * Math.sin(2 * Math.PI * x / (periodDays * 0.377) + seed * 2.3);
    }

    static Sample sample(City c, long t) {
        Sample s = new Sample();
        double local = t + c.tzSeconds();
        double dayOfYear = (local / DAY) % 365.2425;
        double hour = (local % DAY) / 3600.0;
        // Coldest around 15 January and 4 o'clock local time, warmest mid-July and 16 o'clock.
        double season = -Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.2425);
        double daily = -Math.cos(2 * Math.PI * (hour - 4) / 24);
        double synoptic = wave(c, t, 6.1, 1);              // passing warm / cold spells
        double cloud = 0.5 + 0.5 * wave(c, t, 3.3, 2);     // 0 clear .. 1 overcast and wet
        cloud = Math.max(0, Math.min(1, cloud));

        double dayAmp = c.dayAmp() * (1.1 - 0.6 * cloud);  // clouds damp the daily swing
        s.temp = c.meanTemp() + c.seasonAmp() * season + dayAmp * daily + 3.5 * synoptic;

        s.humidity = (int) Math.round(Math.max(20, Math.min(100,
                c.humidity() + 22 * (cloud - 0.5) - 9 * daily)));
        s.pressure = (int) Math.round(c.pressure() - 14 * (cloud - 0.5) + 4 * wave(c, t, 9.7, 3));
        s.wind = Math.max(0, c.wind() + 1.6 * wave(c, t, 2.7, 4) + 2.2 * (cloud - 0.5) + 0.6 * daily);
        s.windDeg = (int) Math.round(((c.windDeg() + 70 * wave(c, t, 4.3, 5)) % 360 + 360) % 360);

        // Australian apparent temperature: air temperature, humidity and wind together.
        double e = s.humidity / 100.0 * 6.105 * Math.exp(17.27 * s.temp / (237.7 + s.temp));
        s.feelsLike = s.temp + 0.33 * e - 0.70 * s.wind - 4.0;

        double[] sun = sunTimes(c, t);
        boolean day = t >= sun[0] && t < sun[1];

        // Condition code from cloudiness, temperature, wind and time of day.
        s.code = cloud < 0.2 ? 800 : cloud < 0.35 ? 801 : cloud < 0.5 ? 802 : cloud < 0.62 ? 803 : 804;
        if (cloud >= 0.75) {
            boolean heavy = cloud >= 0.88;
            if (s.temp > 14 && cloud >= 0.93) s.code = s.wind > 4 ? 201 : 211;
            else if (s.temp < -1) s.code = heavy ? 601 : 600;
            else if (s.temp <= 2) s.code = heavy ? 616 : 611;
            else if (cloud < 0.8) s.code = 300;
            else s.code = heavy ? 501 : 500;
        } else if (s.code >= 803 && s.wind < 2.0 && s.humidity >= 86 && !day) {
            s.code = 741;   // calm, damp night
        }
        return s;
    }

    /** Sunrise and sunset (epoch seconds) of the city's local calendar day containing t. */
    static double[] sunTimes(City c, long t) {
        long localDate = Math.floorDiv(t + c.tzSeconds(), 86400L) * 86400L; // UTC midnight of that date
        double doy = (localDate / DAY) % 365.2425;
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (doy - 80) / 365.2425);
        double cosW = -Math.tan(Math.toRadians(c.lat())) * Math.tan(decl);
        double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW))));
        double noon = localDate + (12 - c.lon() / 15.0) * 3600;
        return new double[] {noon - w / 15.0 * 3600, noon + w / 15.0 * 3600};
    }

    private static String descriptionOf(int code) {
        switch (code) {
            case 201: return "гроза с дождём";
            case 211: return "гроза";
            case 300: return "слабая морось";
            case 500: return "небольшой дождь";
            case 501: return "дождь";
            case 600: return "небольшой снег";
            case 601: return "снег";
            case 611: return "мокрый снег";
            case 616: return "дождь со снегом";
            case 741: return "туман";
            case 800: return "ясно";
            case 801: return "небольшая облачность";
            case 802: return "переменная облачность";
            case 803: return "облачно с прояснениями";
            default:  return "пасмурно";
        }
    }

    // ------------------------------------------------------------------ JSON

    /** A number with at most two decimals, as the real service prints them. */
    private static String num(double v) {
        double r = Math.round(v * 100) / 100.0;
        if (r == 0) r = 0; // no "-0"
        if (r == Math.rint(r) && Math.abs(r) < 1e15) return Long.toString((long) r);
        return String.format(Locale.ROOT, "%.2f", r).replaceAll("0+$", "");
    }

    /** The "weather", "main" and "wind" members that both replies share. */
    private static void sampleMembers(StringBuilder b, Sample s) {
        b.append("\"weather\":[{\"id\":").append(s.code)
         .append(",\"description\":\"").append(descriptionOf(s.code)).append("\"}]")
         .append(",\"main\":{\"temp\":").append(num(s.temp))
         .append(",\"feels_like\":").append(num(s.feelsLike))
         .append(",\"pressure\":").append(s.pressure)
         .append(",\"humidity\":").append(s.humidity).append('}')
         .append(",\"wind\":{\"speed\":").append(num(s.wind))
         .append(",\"deg\":").append(s.windDeg).append('}');
    }

    String currentJson(City c, long now) {
        double[] sun = sunTimes(c, now);
        StringBuilder b = new StringBuilder(512).append('{');
        sampleMembers(b, sample(c, now));
        b.append(",\"sys\":{\"sunrise\":").append(Math.round(sun[0]))
         .append(",\"sunset\":").append(Math.round(sun[1])).append('}')
         .append(",\"dt\":").append(now)
         .append(",\"id\":").append(c.id())
         .append(",\"cod\":200}");
        return b.toString();
    }

    String forecastJson(City c, long now) {
        long first = Math.floorDiv(now, 10800L) * 10800L + 10800L;  // next 3-hour UTC slot
        StringBuilder b = new StringBuilder(8192);
        b.append("{\"cod\":\"200\",\"list\":[");
        for (int i = 0; i < 40; i++) {
            long dt = first + i * 10800L;
            if (i > 0) b.append(',');
            b.append("{\"dt\":").append(dt).append(',');
            sampleMembers(b, sample(c, dt));
            b.append('}');
        }
        return b.append("]}").toString();
    }
}
