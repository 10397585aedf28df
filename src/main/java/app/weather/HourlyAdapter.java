/*
 * Binds one row's forecast items into horizontal cells, showing only the views whose field in the
 * item is set. Each cell shows the non-null texts of its ForecastItem and loads the weather icon
 * from the app assets by name. When windDegrees is not -1, it also passes the wind views and angle
 * to WeatherApi.setWindDirection. ForecastAdapter creates one instance per row bind and gives it
 * that row's list.
 */
package app.weather;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.weather2.WeatherApi;

import com.valbetor.busschedule.DrawableRes;
import com.valbetor.busschedule.LayoutIds;
import com.valbetor.busschedule.ViewIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder>
{

  /**
   * The list given to the constructor, held by reference; a null list counts as zero items.
   */
  private ArrayList<ForecastItem> items;
  private Context context;

  @Override
  public int getItemCount() {
    return this.items != null? this.items.size() : 0;
  }

  public HourlyAdapter(Context context, ArrayList<ForecastItem> items) {
    this.items = items;
    this.context = context;
  }


  /**
   * Opens weather_icon/<name>.png from the assets, e.g. "wi-rain" reads weather_icon/wi-rain.png,
   * and try-with-resources closes the stream. If opening or reading throws IOException, as for a
   * missing file, the default_weather_icon drawable is returned instead. It runs on every bind, so
   * the file is decoded again each time.
   */
  Drawable loadWeatherIcon(String weatherName) {
    Drawable icon = null;
    try (InputStream stream = this.context.getAssets().open("weather_icon/" + weatherName + ".png")) {
      icon = Drawable.createFromStream(stream, null);
    } catch (IOException e) {
      e.printStackTrace();
      icon = ContextCompat.getDrawable(this.context, DrawableRes.default_weather_icon);
    }
    return icon;
  }

  @Override
  public void onBindViewHolder(HourlyViewHolder holder, int i) {
    ForecastItem f = items.get(i);

    // Items flagged not visible, such as the main row's items from ForecastAdapter.loadForecast,
    // hide their whole cell container.
    if (!f.visible) {
      holder.container.setVisibility(View.GONE);
    }

    // Each view below is shown only when its field is non-null; an empty dateText still counts and
    // shows an empty date.
    if (f.dateText != null) {
      holder.dateText.setVisibility(View.VISIBLE);
      holder.dateText.setText(f.dateText);
    }
    if (f.timeText != null) {
      holder.timeText.setVisibility(View.VISIBLE);
      holder.timeText.setText(f.timeText);
    }
    if (f.iconName != null) {
      holder.iconView.setVisibility(View.VISIBLE);
      holder.iconView.setImageDrawable(loadWeatherIcon(f.iconName));
    }
    if (f.description != null) {
      holder.descriptionText.setVisibility(View.VISIBLE);
      holder.descriptionText.setText(f.description);
    }
    if (f.tempText != null) {
      holder.tempText.setVisibility(View.VISIBLE);
      holder.tempText.setText(f.tempText);
    }
    if (f.feelsLikeText != null) {
      holder.feelsLikeText.setVisibility(View.VISIBLE);
      holder.feelsLikeText.setText(f.feelsLikeText);
    }

    if (f.windText != null) {
      holder.windText.setVisibility(View.VISIBLE);
      holder.windText.setText(f.windText);
    }

    // -1 marks an unknown wind direction. Any other angle shows the arrow and direction text and
    // sets the wind speed text again.
    if (f.windDegrees != -1) {
      holder.windArrowView.setVisibility(View.VISIBLE);
      holder.windDirectionText.setVisibility(View.VISIBLE);
      holder.windText.setVisibility(View.VISIBLE);
      holder.windText.setText(f.windText);
      WeatherApi.setWindDirection(holder.windDirectionText, holder.windArrowView, f.windDegrees, this.context, true);
    }
    if (f.humidityText != null) {
      holder.humidityText.setVisibility(View.VISIBLE);
      holder.humidityText.setText(f.humidityText);
    }
    if (f.pressureText != null) {
      holder.pressureText.setVisibility(View.VISIBLE);
      holder.pressureText.setText(f.pressureText);
    }
  }

  @Override
  public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    View itemView = LayoutInflater.
            from(parent.getContext()).
            inflate(LayoutIds.hourly_item, null);
    HourlyViewHolder holder = new HourlyViewHolder(itemView);
    return holder;
  }


  /**
   * Looks up every cell view once when the holder is created, so binding only sets visibility,
   * text and images.
   */
  public class HourlyViewHolder extends RecyclerView.ViewHolder
  {
    protected LinearLayout container;

    protected TextView dateText;
    protected TextView timeText;
    protected ImageView iconView;
    protected TextView descriptionText;
    protected TextView tempText;
    protected TextView feelsLikeText;
    protected TextView windText;
    protected ImageView windArrowView;
    protected TextView windDirectionText;
    protected TextView humidityText;
    protected TextView pressureText;

    public HourlyViewHolder(View v) {
      super(v);
      container = v.findViewById(ViewIds.hourly_container);

      dateText = v.findViewById(ViewIds.date_text);
      timeText = v.findViewById(ViewIds.time_text);
      iconView = v.findViewById(ViewIds.weather_icon);
      descriptionText = v.findViewById(ViewIds.description_text);
      tempText = v.findViewById(ViewIds.temp_text);
      feelsLikeText = v.findViewById(ViewIds.feels_like_text);
      windText = v.findViewById(ViewIds.wind_text);
      windArrowView = v.findViewById(ViewIds.wind_arrow);
      windDirectionText = v.findViewById(ViewIds.wind_direction_text);
      humidityText = v.findViewById(ViewIds.humidity_text);
      pressureText = v.findViewById(ViewIds.pressure_text);

    }


  }


}
