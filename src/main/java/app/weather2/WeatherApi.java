/*
 * Downloads weather data as JSON over HTTP and turns a wind bearing into a compass label and arrow
 * image. Both fetch methods build a request from AppState.weatherUrl and a numeric location id,
 * asking for metric units and Russian text, and read the whole response body. They accept the
 * reply only when its "cod" is 200, stamp it with the local fetch time under "localdate", and
 * return null on any failure. parseWeather rebuilds a stored JSON string.
 */
package app.weather2;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbetor.busschedule.AppState;
import com.valbetor.busschedule.ColorRes;
import com.valbetor.busschedule.DrawableRes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public  class WeatherApi {
	/**
	 * Returns the parsed reply, or null when the connection, the read or the JSON parsing throws,
	 * or when "cod" is missing or not 200. HttpURLConnection.getInputStream throws for error
	 * statuses, so those also end in the outer catch.
	 */
	public static JSONObject fetchCurrentWeather(int clientId){
		try {
			String url = "id="+clientId;
			// With clientId 42 the request becomes weatherUrl +
			// "data/2.5/weather?id=42&units=metric&lang=ru".
			URL u = new URL(String.format(AppState.weatherUrl + "data/2.5/weather?%s&units=metric&lang=ru", url));
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			connection.addRequestProperty("x-api-key", AppState.apiKey);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));

			// The response is read line by line and rejoined with newlines, so the JSON parser
			// sees the full body.
			StringBuffer json = new StringBuffer(1024);
			String tmp = "";
			while((tmp=reader.readLine())!=null)
				json.append(tmp).append("\n");
			reader.close();

			JSONObject data = new JSONObject(json.toString());
			
			//обработаем
			if(data.isNull("cod") || data.getInt("cod")!=200){
				return null;
			}
			
			try{
				// WeatherView reads "localdate" in milliseconds to judge how old a cached reply is
				// and to show the update time. It is not the server's own "dt" field.
				data.put("localdate", new Date().getTime());
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return data;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject parseWeather(String json){
		try{
			return  new JSONObject(json);
		}catch (Exception ex){
			ex.printStackTrace();
			return  null;
		}
	}



	/**
	 * Same flow as fetchCurrentWeather but against the forecast endpoint. A missing "cod" makes
	 * getInt throw, and that case also returns null through the catch.
	 */
	public static JSONObject fetchForecast(int clientId){
		try {
			String url = "id="+clientId;
			URL u = new URL(String.format(AppState.weatherUrl + "data/2.5/forecast?%s&units=metric&lang=ru", url));
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			connection.addRequestProperty("x-api-key", AppState.apiSecret);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));

			StringBuffer json = new StringBuffer(1024);
			String tmp = "";
			while((tmp=reader.readLine())!=null)
				json.append(tmp).append("\n");
			reader.close();

			JSONObject data = new JSONObject(json.toString());

			//обработаем
			if(data.getInt("cod")!=200){
				return null;
			}
			data.put("localdate", new Date().getTime());
			return data;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Each branch covers one 45° sector centred on a compass point, tested from the top down. For
	 * example, 300 passes > 292.5 and gets the north-west label and wind_nw. 360 and 10 both get
	 * north. For forecast rows the arrow is tinted first.
	 */
	public static void setWindDirection(TextView txt_wind_direction, ImageView wind_arrow, double dir,
										Context context, boolean isForecast){
		if (isForecast) wind_arrow.setColorFilter(context.getResources().getColor(ColorRes.forecast_wind_arrow));
		if (dir > 337.5) { 
			txt_wind_direction.setText("С");
			wind_arrow.setImageResource(DrawableRes.wind_n);
        	return; 
        }
        if (dir > 292.5) { 
        	txt_wind_direction.setText("СЗ");
        	wind_arrow.setImageResource(DrawableRes.wind_nw);
        	return; 
        }
        if (dir > 247.5) { 
        	txt_wind_direction.setText("З");
        	wind_arrow.setImageResource(DrawableRes.wind_w);
        	return; 
        }
        if (dir > 202.5) {
        	txt_wind_direction.setText("ЮЗ");
        	wind_arrow.setImageResource(DrawableRes.wind_sw);
        	return; 
        }
        if (dir > 157.5) {
        	txt_wind_direction.setText("Ю");
        	wind_arrow.setImageResource(DrawableRes.wind_s);
        	return; 
        }
        if (dir > 112.5) { 
        	txt_wind_direction.setText("ЮВ");
        	wind_arrow.setImageResource(DrawableRes.wind_se);
        	return; 
        }
        if (dir > 67.5) { 
        	txt_wind_direction.setText("В");
        	wind_arrow.setImageResource(DrawableRes.wind_e);
        	return; 
        }
        if (dir > 22.5) {
        	txt_wind_direction.setText("СВ");
        	wind_arrow.setImageResource(DrawableRes.wind_ne);
        	return; 
        }
        // A negative bearing matches no branch, so the text and image keep their earlier values.
        if (dir >= 0) {
        	txt_wind_direction.setText("С");
        	wind_arrow.setImageResource(DrawableRes.wind_n);
        	return; 
        }

	}
}
