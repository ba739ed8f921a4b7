/*
 * WeatherService: the stub's weather forecast (local-station.example/tncms/webservice/v1/weather/
 * forecast), computed from the zip code, the date and the place's climate in stubs/data/
 * weather.json: the same zip code and day always give the same weather. Not part of the app.
 */
package com.callavia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static com.callavia.stubs.StubServer.*;

final class WeatherService {
    static final String HOST = "local-station.example";
    private static final List<String> WET = List.of("showers", "rain", "thunderstorm", "snow", "sleet");
    private static final Map<String, String> LABELS = Map.of("clear", "Sunny", "partly_cloudy", "Partly Cloudy",
            "cloudy", "Cloudy", "fog", "Fog", "wind", "Windy", "showers", "Showers", "rain", "Rain",
            "thunderstorm", "Thunderstorms", "snow", "Snow", "sleet", "Sleet");
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    private WeatherService() {}

    /** One day's weather at a place. */
    private record Day(String code, int high, int low, int precip, int humidity, int wind, String windDir,
                       double sunrise, double sunset, int uv) {}

    /**
     * GET /weather/forecast?type=hourly|daily&period=N&zipcode=Z: a JSON array of N hours from the
     * current hour, or N days from today (the place's own date). A zip code that is not five digits
     * is refused (400), one the service has no place for is not found (404).
     */
    static Reply forecast(Req req) throws IOException {
        String zip = req.param("zipcode") == null ? "" : req.param("zipcode");
        if (!zip.matches("\\d{5}")) throw new Fail(400, "Invalid zip code: " + zip);
        JsonObject place = data("weather.json").getAsJsonObject("places").getAsJsonObject(zip);
        if (place == null) throw new Fail(404, "No forecast for zip code " + zip);
        String type = String.valueOf(req.param("type"));
        if (!type.equals("hourly") && !type.equals("daily")) throw new Fail(400, "Unknown forecast type: " + type);
        int period;
        try {
            period = req.param("period") == null ? (type.equals("hourly") ? 48 : 7) : Integer.parseInt(req.param("period"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid period: " + req.param("period"));
        }
        ZoneOffset zone = ZoneOffset.ofHours(integer(place, "utc_offset", 0));
        ZonedDateTime now = Instant.now().truncatedTo(ChronoUnit.HOURS).atZone(zone);
        JsonArray out = new JsonArray();
        for (int i = 0; i < Math.min(period, type.equals("hourly") ? 240 : 14); i++) {
            out.add(type.equals("hourly") ? hour(zip, place, now.plusHours(i)) : day(zip, place, now.toLocalDate().plusDays(i), i));
        }
        return Reply.json(out);
    }

    private static JsonObject hour(String zip, JsonObject place, ZonedDateTime t) {
        Day d = weather(zip, place, t.toLocalDate());
        double h = t.getHour();
        boolean daylight = h >= d.sunrise && h < d.sunset;
        // Coldest near 3 am, warmest near 3 pm.
        double curve = 0.5 + 0.5 * Math.sin(2 * Math.PI * (h - 9) / 24);
        int temp = (int) Math.round(d.low + (d.high - d.low) * curve);
        int wind = Math.max(0, d.wind + (int) Math.round(3 * (curve - 0.5)));
        int feels = temp < 50 ? temp - (int) Math.round(wind * 0.3) : temp > 80 ? temp + (d.humidity - 40) / 10 : temp;
        double sun = daylight ? Math.sin(Math.PI * (h - d.sunrise) / (d.sunset - d.sunrise)) : 0;
        JsonObject o = new JsonObject();
        o.addProperty("state", str(place, "state"));
        o.addProperty("timestamp", t.toEpochSecond());
        o.addProperty("temperature", temp);
        o.addProperty("feels_like", feels);
        boolean clearNight = !daylight && (d.code.equals("clear") || d.code.equals("partly_cloudy"));
        o.addProperty("conditions", clearNight ? (d.code.equals("clear") ? "Clear" : "Mostly Clear") : LABELS.get(d.code));
        o.addProperty("precip_chance", String.valueOf(d.precip));
        o.addProperty("humidity", String.valueOf(Math.min(100, d.humidity + (int) Math.round(10 * (1 - curve)))));
        o.addProperty("wind_speed", String.valueOf(wind));
        o.addProperty("uv_index", String.valueOf((int) Math.round(d.uv * sun)));
        o.addProperty("icon_code", clearNight ? "clear_night" : d.code);
        return o;
    }

    private static JsonObject day(String zip, JsonObject place, LocalDate date, int index) {
        Day d = weather(zip, place, date);
        String label = LABELS.get(d.code);
        JsonObject o = new JsonObject();
        o.addProperty("city", str(place, "city"));
        o.addProperty("state", str(place, "state"));
        o.addProperty("day_name", index == 0 ? "Today" : date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
        o.addProperty("high_temp", d.high);
        o.addProperty("low_temp", d.low);
        o.addProperty("description", label + ", with a high near " + d.high + ". " + d.windDir + " wind " + d.wind
                + " mph." + (d.precip >= 50 ? " Chance of precipitation " + d.precip + "%." : ""));
        o.addProperty("precip_chance", String.valueOf(d.precip));
        o.addProperty("humidity", String.valueOf(d.humidity));
        o.addProperty("wind_speed", String.valueOf(d.wind));
        o.addProperty("wind_direction", d.windDir);
        o.addProperty("uv_index", String.valueOf(d.uv));
        o.addProperty("sunrise", CLOCK.format(LocalTime.ofSecondOfDay((long) (d.sunrise * 3600))));
        o.addProperty("sunset", CLOCK.format(LocalTime.ofSecondOfDay((long) (d.sunset * 3600))));
        o.addProperty("icon_code", d.code);
        return o;
    }

    /** The day's weather: the month's normals moved by a few degrees, and a sky drawn from the place's wet-day share. */
    private static Day weather(String zip, JsonObject place, LocalDate date) {
        Random r = new Random((zip + date).hashCode());
        int month = date.getMonthValue() - 1;
        int high = place.getAsJsonArray("high").get(month).getAsInt() + r.nextInt(11) - 5;
        int low = Math.min(place.getAsJsonArray("low").get(month).getAsInt() + r.nextInt(9) - 4, high - 4);
        String code;
        if (r.nextDouble() < place.get("wet").getAsDouble()) {
            code = high <= 34 ? "snow" : high <= 38 ? "sleet" : high >= 60 && r.nextDouble() < 0.25 ? "thunderstorm"
                    : r.nextBoolean() ? "rain" : "showers";
        } else {
            double sky = r.nextDouble();
            code = sky < 0.4 ? "clear" : sky < 0.75 ? "partly_cloudy" : sky < 0.92 ? "cloudy" : sky < 0.96 ? "fog" : "wind";
        }
        boolean wet = WET.contains(code);
        int precip = wet ? 50 + 10 * r.nextInt(5) : 5 * r.nextInt(4);
        int humidity = 40 + r.nextInt(30) + (wet ? 15 : 0);
        int wind = Math.max(0, integer(place, "wind", 8) + r.nextInt(9) - 4) + (code.equals("wind") ? 12 : 0);
        String windDir = DIRECTIONS[r.nextInt(DIRECTIONS.length)];
        // Day length from the latitude and the sun's declination; solar noon from the longitude.
        double lat = Math.toRadians(place.get("lat").getAsDouble());
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + date.getDayOfYear()) / 365.0);
        double halfDay = Math.toDegrees(Math.acos(-Math.tan(lat) * Math.tan(decl))) / 15;
        double noon = 12 - (place.get("lon").getAsDouble() / 15 - integer(place, "utc_offset", 0));
        double sky = code.equals("clear") ? 1 : code.equals("partly_cloudy") || code.equals("wind") ? 0.7 : wet ? 0.3 : 0.4;
        int uv = (int) Math.round(11 * Math.cos(lat - decl) * Math.cos(lat - decl) * sky);
        return new Day(code, high, low, precip, humidity, wind, windDir, noon - halfDay, noon + halfDay, uv);
    }
}
