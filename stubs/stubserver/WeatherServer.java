/*
 * Stand-in for the OpenWeatherMap HTTP API that app.weather2.WeatherApi calls: the current
 * weather (GET /data/2.5/weather) and the 5-day / 3-hour forecast (GET /data/2.5/forecast), for
 * tests and manual runs on this machine. It listens on loopback only and answers for the few
 * city ids in CITIES below, in the JSON shape of the real service (the fields the app reads:
 * cod, dt, id, name, weather[0].id/main/description, main.temp/feels_like/humidity/pressure,
 * wind.speed/deg, sys.sunrise/sunset; forecast: cod "200", cnt, list[] with dt, dt_txt, main,
 * weather, wind). Nothing is canned: every value is a deterministic function of the request
 * time (the server's clock) and the city's base climate, so the same instant gives the same
 * reply and the weather changes smoothly over hours and days.
 *
 * Query parameters: id (city id, required), units (standard = Kelvin, default; metric = Celsius;
 * imperial = Fahrenheit and miles/hour), lang (ru gives Russian descriptions and city names,
 * anything else English). The key goes in the x-api-key header or the appid parameter.
 * Errors as the real service gives them: 401 {"cod":401,...} without a key (or with a wrong one
 * when the server was made with a required key), 400 {"cod":"400",...} for a missing or
 * non-numeric id, 404 {"cod":"404","message":"city not found"} for an unknown id.
 *
 * Standalone: java stubserver.WeatherServer [port] [key]   (port 0 or none = a free port; the
 * chosen base address is printed, and the app's weather base address should point at it).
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
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    /** A city's fixed data and base climate values. */
    record City(int id, String nameEn, String nameRu, String country, double lat, double lon,
                int tzSeconds, double meanTemp, double seasonAmp, double dayAmp,
                int humidity, int pressure, double wind, int windDeg, int population) {
    }

    /** The cities this stand-in knows (OpenWeatherMap city ids). */
    static final City[] CITIES = {
        //        id       English            Russian              cc    lat      lon    tz(s)  mean  season day hum  hPa  wind deg  population
        new City(524901,  "Moscow",          "Москва",            "RU", 55.7522, 37.6156, 10800,  5.8, 13.0, 4.0, 76, 1014, 3.2, 230, 10381222),
        new City(498817,  "Saint Petersburg", "Санкт-Петербург",  "RU", 59.9386, 30.3141, 10800,  5.4, 11.5, 3.5, 79, 1012, 3.8, 250,  5028000),
        new City(1496747, "Novosibirsk",     "Новосибирск",       "RU", 55.0415, 82.9346, 25200,  1.7, 19.0, 5.5, 72, 1018, 3.5, 210,  1612833),
        new City(551487,  "Kazan",           "Казань",            "RU", 55.7887, 49.1221, 10800,  4.6, 15.0, 4.5, 74, 1015, 3.4, 220,  1104738),
        new City(491422,  "Sochi",           "Сочи",              "RU", 43.6000, 39.7303, 10800, 14.5,  8.5, 4.0, 73, 1015, 2.2,  90,   443562),
        new City(1486209, "Yekaterinburg",   "Екатеринбург",      "RU", 56.8519, 60.6122, 18000,  3.0, 16.5, 5.0, 71, 1016, 3.0, 240,  1495066),
    };

    private static final DateTimeFormatter DT_TXT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final double DAY = 86400.0;

    private final Map<Integer, City> cities = new HashMap<>();
    private final Clock clock;
    /** Key that must be sent, or null to accept any non-empty key. */
    private final String requiredKey;
    private HttpServer server;
    private int port = -1;

    public WeatherServer() {
        this(Clock.systemUTC(), null);
    }

    /** @param clock the time the weather is computed for; @param requiredKey null = any key */
    public WeatherServer(Clock clock, String requiredKey) {
        this.clock = clock;
        this.requiredKey = requiredKey;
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

    /** The bound port, or -1 when not started. */
    public synchronized int getPort() {
        return port;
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
        int p = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String key = args.length > 1 ? args[1] : null;
        WeatherServer ws = new WeatherServer(Clock.systemUTC(), key);
        int bound = ws.start(p);
        Runtime.getRuntime().addShutdownHook(new Thread(ws::stop));
        System.out.println("Weather stand-in listening on " + ws.baseUrl() + " (port " + bound + ")");
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "{\"cod\":\"405\",\"message\":\"method not allowed\"}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            boolean current = path.equals("/data/2.5/weather");
            boolean forecast = path.equals("/data/2.5/forecast");
            if (!current && !forecast) {
                send(ex, 404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
                return;
            }
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String key = ex.getRequestHeaders().getFirst("x-api-key");
            if (key == null || key.isEmpty()) key = q.get("appid");
            if (key == null || key.isEmpty() || (requiredKey != null && !requiredKey.equals(key))) {
                send(ex, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
                return;
            }
            String idText = q.get("id");
            if (idText == null || idText.isEmpty()) {
                send(ex, 400, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}");
                return;
            }
            int id;
            try {
                id = Integer.parseInt(idText.trim());
            } catch (NumberFormatException e) {
                send(ex, 400, "{\"cod\":\"400\",\"message\":\"" + jsonEscape(idText) + " is not a city ID\"}");
                return;
            }
            City city = cities.get(id);
            if (city == null) {
                send(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
                return;
            }
            String units = q.getOrDefault("units", "standard");
            if (!units.equals("metric") && !units.equals("imperial")) units = "standard";
            boolean ru = "ru".equalsIgnoreCase(q.get("lang"));
            long now = clock.instant().getEpochSecond();
            send(ex, 200, current ? currentJson(city, now, units, ru) : forecastJson(city, now, units, ru));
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
        double temp, feelsLike, tempMin, tempMax, wind, gust, precip3h, pop;
        int humidity, pressure, windDeg, clouds, visibility, code;
        boolean day;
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
        s.tempMin = s.temp - 0.3 - 0.4 * cloud;
        s.tempMax = s.temp + 0.3 + 0.4 * (1 - cloud);

        s.humidity = (int) Math.round(Math.max(20, Math.min(100,
                c.humidity() + 22 * (cloud - 0.5) - 9 * daily)));
        s.pressure = (int) Math.round(c.pressure() - 14 * (cloud - 0.5) + 4 * wave(c, t, 9.7, 3));
        s.wind = Math.max(0, c.wind() + 1.6 * wave(c, t, 2.7, 4) + 2.2 * (cloud - 0.5) + 0.6 * daily);
        s.gust = s.wind * 1.45 + 0.4;
        s.windDeg = (int) Math.round(((c.windDeg() + 70 * wave(c, t, 4.3, 5)) % 360 + 360) % 360);
        s.clouds = (int) Math.round(100 * Math.min(1, cloud * 1.15));

        // Australian apparent temperature: air temperature, humidity and wind together.
        double e = s.humidity / 100.0 * 6.105 * Math.exp(17.27 * s.temp / (237.7 + s.temp));
        s.feelsLike = s.temp + 0.33 * e - 0.70 * s.wind - 4.0;

        double[] sun = sunTimes(c, t);
        s.day = t >= sun[0] && t < sun[1];

        // Condition code from cloudiness, temperature, wind and time of day.
        s.code = cloud < 0.2 ? 800 : cloud < 0.35 ? 801 : cloud < 0.5 ? 802 : cloud < 0.62 ? 803 : 804;
        if (cloud >= 0.75) {
            boolean heavy = cloud >= 0.88;
            if (s.temp > 14 && cloud >= 0.93) s.code = s.wind > 4 ? 201 : 211;
            else if (s.temp < -1) s.code = heavy ? 601 : 600;
            else if (s.temp <= 2) s.code = heavy ? 616 : 611;
            else if (cloud < 0.8) s.code = 300;
            else s.code = heavy ? 501 : 500;
            s.precip3h = Math.round((cloud - 0.72) * 12 * 100) / 100.0;
            s.pop = Math.min(1, Math.round((cloud - 0.55) * 2.2 * 100) / 100.0);
        } else if (s.code >= 803 && s.wind < 2.0 && s.humidity >= 86 && !s.day) {
            s.code = 741;   // calm, damp night
        } else {
            s.pop = Math.max(0, Math.round((cloud - 0.5) * 100) / 100.0);
        }
        s.visibility = s.code == 741 ? 600 : s.code >= 800 ? 10000 : (int) Math.round(10000 - 7000 * cloud);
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

    // ------------------------------------------------------------------ texts

    private static String mainOf(int code) {
        if (code >= 200 && code < 300) return "Thunderstorm";
        if (code >= 300 && code < 400) return "Drizzle";
        if (code >= 500 && code < 600) return "Rain";
        if (code >= 600 && code < 700) return "Snow";
        if (code == 741) return "Fog";
        if (code == 800) return "Clear";
        return "Clouds";
    }

    private static String descriptionOf(int code, boolean ru) {
        switch (code) {
            case 201: return ru ? "гроза с дождём" : "thunderstorm with rain";
            case 211: return ru ? "гроза" : "thunderstorm";
            case 300: return ru ? "слабая морось" : "light intensity drizzle";
            case 500: return ru ? "небольшой дождь" : "light rain";
            case 501: return ru ? "дождь" : "moderate rain";
            case 600: return ru ? "небольшой снег" : "light snow";
            case 601: return ru ? "снег" : "snow";
            case 611: return ru ? "мокрый снег" : "sleet";
            case 616: return ru ? "дождь со снегом" : "rain and snow";
            case 741: return ru ? "туман" : "fog";
            case 800: return ru ? "ясно" : "clear sky";
            case 801: return ru ? "небольшая облачность" : "few clouds";
            case 802: return ru ? "переменная облачность" : "scattered clouds";
            case 803: return ru ? "облачно с прояснениями" : "broken clouds";
            default:  return ru ? "пасмурно" : "overcast clouds";
        }
    }

    private static String iconOf(int code, boolean day) {
        String n;
        if (code >= 200 && code < 300) n = "11";
        else if (code >= 300 && code < 400) n = "09";
        else if (code >= 500 && code < 600) n = "10";
        else if (code >= 600 && code < 700) n = "13";
        else if (code == 741) n = "50";
        else if (code == 800) n = "01";
        else if (code == 801) n = "02";
        else if (code == 802) n = "03";
        else n = "04";
        return n + (day ? "d" : "n");
    }

    // ------------------------------------------------------------------ JSON

    private static double temp(double celsius, String units) {
        double v = units.equals("metric") ? celsius
                : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
        return v;
    }

    private static double speed(double ms, String units) {
        return units.equals("imperial") ? ms * 2.23694 : ms;
    }

    /** A number with at most two decimals, as the real service prints them. */
    private static String num(double v) {
        double r = Math.round(v * 100) / 100.0;
        if (r == 0) r = 0; // no "-0"
        if (r == Math.rint(r) && Math.abs(r) < 1e15) return Long.toString((long) r);
        return String.format(Locale.ROOT, "%.2f", r).replaceAll("0+$", "");
    }

    private static String jsonEscape(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.toString();
    }

    private static void weatherArray(StringBuilder b, Sample s, boolean ru) {
        b.append("\"weather\":[{\"id\":").append(s.code)
         .append(",\"main\":\"").append(mainOf(s.code))
         .append("\",\"description\":\"").append(descriptionOf(s.code, ru))
         .append("\",\"icon\":\"").append(iconOf(s.code, s.day)).append("\"}]");
    }

    private static void mainObject(StringBuilder b, Sample s, String units, boolean withKf) {
        b.append("\"main\":{\"temp\":").append(num(temp(s.temp, units)))
         .append(",\"feels_like\":").append(num(temp(s.feelsLike, units)))
         .append(",\"temp_min\":").append(num(temp(s.tempMin, units)))
         .append(",\"temp_max\":").append(num(temp(s.tempMax, units)))
         .append(",\"pressure\":").append(s.pressure)
         .append(",\"sea_level\":").append(s.pressure)
         .append(",\"grnd_level\":").append(s.pressure - 12)
         .append(",\"humidity\":").append(s.humidity);
        if (withKf) b.append(",\"temp_kf\":0");
        b.append('}');
    }

    private static void windObject(StringBuilder b, Sample s, String units) {
        b.append("\"wind\":{\"speed\":").append(num(speed(s.wind, units)))
         .append(",\"deg\":").append(s.windDeg)
         .append(",\"gust\":").append(num(speed(s.gust, units))).append('}');
    }

    private static void precipObject(StringBuilder b, Sample s, String period) {
        if (s.precip3h <= 0) return;
        double amount = period.equals("1h") ? s.precip3h / 3 : s.precip3h;
        String kind = s.code >= 600 && s.code < 700 ? "snow" : "rain";
        b.append(",\"").append(kind).append("\":{\"").append(period).append("\":").append(num(amount)).append('}');
    }

    private static String cityName(City c, boolean ru) {
        return ru ? c.nameRu() : c.nameEn();
    }

    String currentJson(City c, long now, String units, boolean ru) {
        long dt = Math.floorDiv(now, 600L) * 600L;   // the service refreshes about every 10 minutes
        Sample s = sample(c, dt);
        double[] sun = sunTimes(c, now);
        StringBuilder b = new StringBuilder(1024);
        b.append("{\"coord\":{\"lon\":").append(c.lon()).append(",\"lat\":").append(c.lat()).append("},");
        weatherArray(b, s, ru);
        b.append(",\"base\":\"stations\",");
        mainObject(b, s, units, false);
        b.append(",\"visibility\":").append(s.visibility).append(',');
        windObject(b, s, units);
        precipObject(b, s, "1h");
        b.append(",\"clouds\":{\"all\":").append(s.clouds).append('}')
         .append(",\"dt\":").append(dt)
         .append(",\"sys\":{\"type\":2,\"id\":").append(2000000 + c.id() % 100000)
         .append(",\"country\":\"").append(c.country())
         .append("\",\"sunrise\":").append(Math.round(sun[0]))
         .append(",\"sunset\":").append(Math.round(sun[1])).append('}')
         .append(",\"timezone\":").append(c.tzSeconds())
         .append(",\"id\":").append(c.id())
         .append(",\"name\":\"").append(cityName(c, ru)).append('"')
         .append(",\"cod\":200}");
        return b.toString();
    }

    String forecastJson(City c, long now, String units, boolean ru) {
        long first = Math.floorDiv(now, 10800L) * 10800L + 10800L;  // next 3-hour UTC slot
        StringBuilder b = new StringBuilder(16384);
        b.append("{\"cod\":\"200\",\"message\":0,\"cnt\":40,\"list\":[");
        for (int i = 0; i < 40; i++) {
            long dt = first + i * 10800L;
            Sample s = sample(c, dt);
            if (i > 0) b.append(',');
            b.append("{\"dt\":").append(dt).append(',');
            mainObject(b, s, units, true);
            b.append(',');
            weatherArray(b, s, ru);
            b.append(",\"clouds\":{\"all\":").append(s.clouds).append("},");
            windObject(b, s, units);
            b.append(",\"visibility\":").append(s.visibility)
             .append(",\"pop\":").append(num(s.pop));
            precipObject(b, s, "3h");
            b.append(",\"sys\":{\"pod\":\"").append(s.day ? 'd' : 'n').append("\"}")
             .append(",\"dt_txt\":\"").append(DT_TXT.format(Instant.ofEpochSecond(dt))).append("\"}");
        }
        double[] sun = sunTimes(c, now);
        b.append("],\"city\":{\"id\":").append(c.id())
         .append(",\"name\":\"").append(cityName(c, ru))
         .append("\",\"coord\":{\"lat\":").append(c.lat()).append(",\"lon\":").append(c.lon())
         .append("},\"country\":\"").append(c.country())
         .append("\",\"population\":").append(c.population())
         .append(",\"timezone\":").append(c.tzSeconds())
         .append(",\"sunrise\":").append(Math.round(sun[0]))
         .append(",\"sunset\":").append(Math.round(sun[1])).append("}}");
        return b.toString();
    }
}
