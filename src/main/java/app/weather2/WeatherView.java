/*
 * Shows the current weather in a set of widgets, refreshed on a background thread. bindViews must
 * run first, because it fills the widget fields that the other methods write to. refresh starts a
 * RefreshThread only when the last update is at least 30 minutes old and no thread is running. The
 * thread reuses the JSON stored in AppState.apiService.lastWeatherJson, drops it when the day has
 * changed, and downloads and stores fresh data when none is left or it is 30 minutes old. Every
 * widget change is posted to the handler, which runs bindWeather and updateIcon on the handler's
 * thread.
 */
package app.weather2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valbetor.busschedule.AppState;
import com.valbetor.busschedule.AppUtils;
import com.valbetor.busschedule.DrawableRes;
import com.valbetor.busschedule.StringIds;
import com.valbetor.busschedule.ViewIds;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class WeatherView {
	
	String logTag="Weather";
	
	/**
	 * new Handler() binds to the calling thread's Looper, so the constructor must run on a thread
	 * that has one. The posted UI work then runs there.
	 */
	public WeatherView(Context context){
		this.context = context;
		handler = new Handler();
	}
	
	Context context;
	Handler handler;
	UpdateThread refreshThread;
	/**
	 * Written by RefreshThread, which can assign it because it is an inner class. refresh compares
	 * it with now to skip calls within 30 minutes.
	 */
	java.util.Date lastUpdate;
	
	LinearLayout weatherLayout,loadingLayout;
	TextView dateText,feelsLikeText,tempText,humidityText,pressureText,
		descriptionText,windText,windDirectionText,errorText;
	ImageView iconView,windArrow;
	ProgressBar progressBar;
	
	/**
	 * Fills each widget from a current-weather reply in order. If a field is missing, the
	 * exception stops the sequence, so widgets before that point show new values and the rest keep
	 * old ones.
	 */
	final void bindWeather(JSONObject data) {
		try {
			Log.v(logTag,data.toString());
			JSONObject details = data.getJSONArray("weather").getJSONObject(0);
			JSONObject main = data.getJSONObject("main");
			
			//давление
			double pres_mm_hg = (main.getDouble("pressure") / 1.33324);
			NumberFormat formatter1 = new DecimalFormat("#.0#");
			String pres_formatted_mm_hg = formatter1.format(pres_mm_hg);
			
			//описание
			descriptionText.setText(details.getString("description").toUpperCase());
			//по ощущениям
			feelsLikeText.setText(context.getString(StringIds.feels_like_format, String.format("%.1f", main.getDouble("feels_like"))));
			
			//ветер
			JSONObject wind = data.getJSONObject("wind");
			double wind_dir_deg=0;
			String wind_speed = wind.getString("speed");
			windText.setText(wind_speed+"м/с");
			// When "deg" is absent, the direction label and arrow are hidden. setWindDirection is
			// still called with the default of 0, so the hidden views get the north label.
			if (data.getJSONObject("wind").isNull("deg") == false) {
				wind_dir_deg = data.getJSONObject("wind").getDouble("deg");
				windDirectionText.setVisibility(View.VISIBLE);
				windArrow.setVisibility(View.VISIBLE);
			}else{
				windDirectionText.setVisibility(View.INVISIBLE);
				windArrow.setVisibility(View.INVISIBLE);
			}
			
			WeatherApi.setWindDirection(windDirectionText,windArrow,wind_dir_deg,context,false);
			//давление
			pressureText.setText(pres_formatted_mm_hg+"\nмм рт. ст.");
			//влажность
			humidityText.setText(main.getString("humidity")+"%");
			//температура
			tempText.setText(String.format("%.1f",main.getDouble("temp"))+" ℃");
			
			// The shown time comes from the local "localdate" stamp, so it is the fetch time, not
			// the observation time.
			Format formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			String s = formatter.format(new Date(data.getLong("localdate")));
			dateText.setText(s);
			
			// Sunrise and sunset are multiplied by 1000 to turn seconds into milliseconds, the
			// unit of Date.getTime used in updateIcon.
			updateIcon(details.getInt("id"),
			data.getJSONObject("sys").getLong("sunrise") * 1000,
			data.getJSONObject("sys").getLong("sunset") * 1000);
			
			
		} catch(Exception e) {
			Log.e(logTag, "One or more fields not found in the JSON data");
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the condition id to an asset name with the "wi-" prefix. Any unlisted id gives "",
	 * which requests "wi-.png", and loadIcon falls back to the default drawable if that asset is
	 * absent.
	 */
	private void updateIcon(int actualId, long sunrise, long sunset) {
		
		String icon = "hurricane";
		switch(actualId) {
		case 200:
		case 201:
		case 202:
		case 210:
		case 230:
		case 231:
		case 232:
			icon = "storm-showers";
			break;
		case 211:
		case 212:
		case 221:
		case 960:
		case 961:
			icon = "thunderstorm";
			break;
		case 500:
		case 501:
		case 502:
		case 503:
		case 504:
			icon = "rain";
			break;
		case 520:
		case 521:
		case 522:
		case 531:
			icon = "showers";
			break;
		case 611:
		case 612:
			icon = "sleet";
			break;
		case 511:
		case 615:
		case 616:
		case 620:
		case 621:
		case 622:
			icon = "rain-mix";
			break;
		case 600:
		case 601:
		case 602:
			icon = "snow";
			break;
		case 701:
		case 300:
		case 301:
		case 302:
		case 310:
		case 311:
		case 312:
		case 313:
		case 314:
		case 321:
			icon = "sprinkle";
			break;
		case 711:
			icon = "smoke";
			break;
		case 721:
			icon = "day-haze";
			break;
		case 741:
			icon = "fog"; 
			break;
		case 800:
		case 951: //calm
			icon = "sunny";
			break;
		case 900:
		case 781:
			icon = "tornado";
			break;
		case 761:
			icon = "dust";
			break;
		case 762:
			icon = "smog";
			break;
		case 771: //squalls
			icon = "day-windy";
			break;
		case 901: //tropical storm
		case 902: //hurricane
			// keeps the initial "hurricane" icon
			break;
		case 731:
		case 751:
		case 952: //Gentle Breeze
		case 953: //Moderate breeze
		case 954: //Fresh breeze
		case 955: //Strong breeze
		case 956: //High wind, near gale
		case 957: //Gale, near storm
		case 958: //Storm
		case 959: //Violent storm
		case 962: //Super-Storm
			icon = "cloudy-gusts";
			break;
		case 903: //cold
			icon = "snowflake-cold";
			break;
		case 904: //hot
			icon = "hot";
			break;
		case 905: //windy
			icon = "windy";
			break;
		case 906: //hail
			icon = "hail";
			break;
		case 801: //Few clouds
		case 802: //Scattered clouds
		case 803: //Broken clouds
		case 804: //Overcast clouds
			icon = "cloudy";
			break;
		default:
			icon = "";
			break;
		}
		
		Drawable drawable;
		// Only id 800 depends on the time of day. Before sunrise or from sunset onward it shows
		// the night icon, otherwise the sunny one, replacing the name chosen in the switch.
		if (actualId == 800) {
			Date date = new Date();
			if (date.getTime() < sunrise || date.getTime() >= sunset) {
				icon = "wi-night";
			} else { //Day time
				icon = "wi-sunny";
			}
			drawable = loadIcon(icon);	
		} else {
			drawable = loadIcon("wi-" + icon);
		}
		
		iconView.setImageDrawable(drawable);
	}

	
	/**
	 * Opens assets/weather_icon/<id>.png and closes the stream through try-with-resources. On
	 * IOException it returns the DrawableRes.weather_icon_default resource instead.
	 */
	Drawable loadIcon(String id){
		try (InputStream s = context.getAssets().open("weather_icon/"+id+".png")) {
			Drawable drawable = Drawable.createFromStream(s, null);
			return drawable;
		}catch(IOException ex){
			ex.printStackTrace();
		}
		return ContextCompat.getDrawable(context, DrawableRes.weather_icon_default);
	}

	/**
	 * Caches every widget reference from the given root view. This must happen before refresh,
	 * because the posted runnables and bindWeather use these fields.
	 */
	public void bindViews(View v){
		dateText = v.findViewById(ViewIds.texttime);
		iconView = v.findViewById(ViewIds.icon);
		tempText = v.findViewById(ViewIds.temp);
		feelsLikeText = v.findViewById(ViewIds.feels_like);
		descriptionText = v.findViewById(ViewIds.description);
		windText = v.findViewById(ViewIds.wind);
		windDirectionText = v.findViewById(ViewIds.wind_direction);
		windArrow = v.findViewById(ViewIds.wind_arrow);
		humidityText = v.findViewById(ViewIds.humidity);
		pressureText = v.findViewById(ViewIds.pressure);
		progressBar = v.findViewById(ViewIds.progress);
		errorText = v.findViewById(ViewIds.not_loaded);
		weatherLayout = v.findViewById(ViewIds.layout_weather);
		loadingLayout = v.findViewById(ViewIds.layout_loading);
	}
	
	/**
	 * With lastUpdate 10 minutes old the call returns at once. At 30 minutes or more, it also
	 * returns while the previous thread's running flag is still true.
	 */
	public void refresh(){
		if(lastUpdate != null && AppUtils.minutesBetween(new Date(), lastUpdate)<30) return;
		if(refreshThread!=null && refreshThread.running) return;
		refreshThread = new RefreshThread(this);
		// Set before start, so a second call before the thread runs is skipped too.
		refreshThread.running = true;
		refreshThread.start();
	}
	
	/**
	 * Holds only the volatile running flag that refresh reads from another thread.
	 */
	class UpdateThread extends Thread{
		
		public volatile boolean running;
	}
	
	class RefreshThread extends UpdateThread{
		WeatherView weatherView;

		RefreshThread(WeatherView v){
			weatherView = v;
		}
		
		@Override
		public void run() {
			try {
				// Locks on the thread object itself, which refresh stored in
				// weatherView.refreshThread before start.
				synchronized (weatherView.refreshThread) {
					running = true;
				}
				// Shows the progress bar and hides the error text while the work runs. The handler
				// runs this and the later posts in the order they are made.
				weatherView.handler.post(new Runnable() {
					@Override
					public void run() {
						weatherView.weatherLayout.setVisibility(RelativeLayout.VISIBLE);
						weatherView.loadingLayout.setVisibility(RelativeLayout.GONE);
						weatherView.progressBar.setVisibility(ProgressBar.VISIBLE);
						weatherView.errorText.setVisibility(TextView.GONE);
					}
				});
				int minutes=0;
				boolean needUpdate;
				// An empty stored string means nothing is cached, so minutes stays 0 and
				// cachedWeather stays null. That forces a download below.
				if (!AppState.apiService.lastWeatherJson.isEmpty()){
					try {
						Log.v(weatherView.logTag,"Загружаем погоду из настроек");
						cachedWeather=WeatherApi.parseWeather(AppState.apiService.lastWeatherJson);
						// Sets the enclosing WeatherView's lastUpdate, the value refresh checks.
						lastUpdate = new Date(cachedWeather.getLong("localdate"));
						minutes=AppUtils.minutesBetween(new Date(), lastUpdate);
						Log.v(weatherView.logTag,"Минут с момента побновления погоды:"+minutes);
						int daysPassed=AppUtils.daysBetween(new Date(), new Date(cachedWeather.getLong("localdate")));

						// Cached weather from an earlier day is discarded and the stored copy is
						// cleared, even when fewer than 30 minutes have passed.
						if (daysPassed!=0)
						{
							Log.v(weatherView.logTag,"Прошло дней с момента обновления="+daysPassed);
							Log.v(weatherView.logTag,"Погода устарела по времени");
							// Cleared here, before the fetch below may store fresh weather.
							AppState.apiService.lastWeatherJson="";
							AppState.apiService.saveSettings();
							cachedWeather=null;
						}
					}catch (Exception ex)
					{
						// Unreadable stored JSON shows the not-loaded message, then clears the
						// cache and stored copy. The run then continues, so a download may still
						// follow.
						Log.e(weatherView.logTag,"Вывод погоды из настроек вызвал ошибки");
						weatherView.handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									weatherView.errorText.setVisibility(TextView.VISIBLE);
									weatherView.loadingLayout.setVisibility(RelativeLayout.GONE);
									weatherView.progressBar.setVisibility(ProgressBar.GONE);
									weatherView.weatherLayout.setVisibility(RelativeLayout.VISIBLE);
									weatherView.errorText.setText(StringIds.weather_not_loaded);
									Log.w(weatherView.logTag, weatherView.context.getString(StringIds.weather_not_loaded));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						ex.printStackTrace();
						cachedWeather=null;
						AppState.apiService.lastWeatherJson="";
						AppState.apiService.saveSettings();
					}

				}

				// For example, cached data 45 minutes old on the same day is still kept, but it
				// triggers a download. If the device is offline or the download fails, the old
				// data is shown.
				if(cachedWeather == null || minutes>=30) {
					needUpdate=true;
				}
				else
				{
					needUpdate=false;
				}

				if (needUpdate){
					Log.v(weatherView.logTag,"Погода устарела, загружаем погоду из Интернета");
					if (AppUtils.isOnline()){
						JSONObject data = WeatherApi.fetchCurrentWeather(AppState.clientId);
						// A reply without "id" or "dt" is not accepted. In that case any earlier
						// cachedWeather is kept unchanged.
						if(data == null || !data.has("id") || !data.has("dt")){
							Log.v(weatherView.logTag,"Не удалось загрузить погоду");
						}else{
							cachedWeather =data;
							lastUpdate=new Date(cachedWeather.getLong("localdate"));
							// The full reply, including "localdate", is saved so the next run can
							// judge its age.
							AppState.apiService.lastWeatherJson=cachedWeather.toString();
							AppState.apiService.saveSettings();
						}
					}
				}

				// Reached when there is no cache and no successful download. The not-loaded
				// message is shown and the progress bar is hidden.
				if(cachedWeather == null) {
					weatherView.handler.post(new Runnable() {
						@Override
						public void run() {
							weatherView.weatherLayout.setVisibility(RelativeLayout.VISIBLE);
							weatherView.loadingLayout.setVisibility(RelativeLayout.GONE);
							weatherView.progressBar.setVisibility(ProgressBar.GONE);
							weatherView.errorText.setVisibility(TextView.VISIBLE);
							weatherView.errorText.setText(StringIds.weather_not_loaded);
							Log.w(weatherView.logTag, weatherView.context.getString(StringIds.weather_not_loaded));
						}
					});
				} else {
					Log.v(weatherView.logTag,"Выводим погоду");
					weatherView.handler.post(new Runnable() {
						@Override
						public void run() {
							// Swaps weatherLayout to GONE and loadingLayout to VISIBLE, then fills
							// the widgets from this thread's cachedWeather.
							weatherView.weatherLayout.setVisibility(RelativeLayout.GONE);
							weatherView.loadingLayout.setVisibility(RelativeLayout.VISIBLE);
							weatherView.bindWeather(cachedWeather);
						}
					});
				}
			}catch (Exception ex)
			{
				Log.e(weatherView.logTag,"Ошибки вывода погоды");
				ex.printStackTrace();
			}finally
			{
				// Reset even after an exception, so later refresh calls are not skipped.
				synchronized (weatherView.refreshThread) {
					running = false;
				}
			}
		}

		/**
		 * Read later by the posted runnable on the handler thread, after run may already have
		 * finished.
		 */
		JSONObject cachedWeather=null;
	}

}
