/*
 * Turns a JSON array of timed forecast entries into five horizontal rows inside a vertical
 * RecyclerView: main weather, feels-like, wind, humidity and pressure. loadForecast parses each
 * entry into one ForecastItem per row and wraps each row's list in a ForecastGroup.
 * onBindViewHolder then hands each row's list to a fresh HourlyAdapter. Every bound hourly list
 * gets a ScrollSyncListener that replays its scroll deltas on the other lists, so all rows stay
 * aligned entry by entry. The shared scrollSyncing flag stops those replayed scrolls from being
 * replayed again.
 */
package app.weather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbetor.busschedule.LayoutIds;
import com.valbetor.busschedule.ViewIds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastAdapter extends RecyclerView.Adapter<ForecastAdapter.ForecastViewHolder>
{
  private Context context;
  private ArrayList<ForecastGroup> rows = new ArrayList<>();

  /**
   * Every bound hourly list is appended here once; a rebind does not append it again. A scroll is
   * forwarded to every entry except the source.
   */
  public ArrayList<RecyclerView> hourlyLists;
  Calendar calendar;
  /**
   * Maps a condition code and a Unix time in seconds to an asset name with a "wi-" prefix. It
   * reads the hour from the shared calendar, which uses the device's default time zone and is
   * overwritten on each call.
   */
  private String weatherIconName(int weatherCode, long timestamp) {
    calendar.setTime(new Date(timestamp * 1000));
    String icon = "";
    boolean day = true;
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // Hours 5 through 20 count as day, so a time of 21:30 gives hour 21 and counts as night; only
    // code 800 uses this flag.
    if (hour < 5 || hour >= 21) {
      day = false;
    }
    switch (weatherCode) {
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
      case 300:
      case 301:
      case 302:
      case 310:
      case 311:
      case 312:
      case 313:
      case 314:
      case 321:
      case 701:
        icon = "sprinkle";
        break;
      case 500:
      case 501:
      case 502:
      case 503:
      case 504:
        icon = "rain";
        break;
      case 511:
      case 615:
      case 616:
      case 620:
      case 621:
      case 622:
        icon = "rain-mix";
        break;
      case 520:
      case 521:
      case 522:
      case 531:
        icon = "showers";
        break;
      case 600:
      case 601:
      case 602:
        icon = "snow";
        break;
      case 611:
      case 612:
        icon = "sleet";
        break;
      case 711:
        icon = "smoke";
        break;
      case 721:
        icon = "day-haze";
        break;
      case 731:
      case 751:
      case 952:
      case 953:
      case 954:
      case 955:
      case 956:
      case 957:
      case 958:
      case 959:
      case 962:
        icon = "cloudy-gusts";
        break;
      case 741:
        icon = "fog";
        break;
      case 761:
        icon = "dust";
        break;
      case 762:
        icon = "smog";
        break;
      case 771:
        icon = "day-windy";
        break;
      case 781:
      case 900:
        icon = "tornado";
        break;
      case 800:
      case 951:
        icon = "sunny";
        break;
      case 801:
      case 802:
      case 803:
      case 804:
        icon = "cloudy";
        break;
      case 901:
      case 902:
        icon = "hurricane";
        break;
      case 903:
        icon = "snowflake-cold";
        break;
      case 904:
        icon = "hot";
        break;
      case 905:
        icon = "windy";
        break;
      case 906:
        icon = "hail";
        break;
      default:
        break;
    }
    // Code 800's "sunny" from the switch is replaced here by a day or night name. Every other
    // result just gets the prefix, so 500 becomes "wi-rain", and an unmatched code, whose icon is
    // still empty, returns only "wi-".
    if (weatherCode == 800) {
      if (day) {
        icon = "wi-sunny";
      } else {
        icon = "wi-night";
      }
    } else {
      icon = "wi-" + icon;
    }

    return icon;
  }


  /**
   * Set only while ScrollSyncListener forwards a scroll; any onScrolled call that arrives while it
   * is true does nothing.
   */
  public boolean scrollSyncing = false;

  public ForecastAdapter(Context context) {
    this.context = context;
    hourlyLists = new ArrayList<>();
    calendar = Calendar.getInstance();
  }


  @Override
  public int getItemCount() {
    return rows != null? rows.size() : 0;
  }


  /**
   * Rebuilds rows from scratch as five parallel lists with one item per forecast entry. They are
   * added in the fixed order main, feels-like, wind, humidity, pressure, which is the position
   * order onBindViewHolder uses for its labels. Any exception stops parsing and is only printed:
   * items already added are kept and all five groups are still added. An exception partway through
   * an entry can therefore leave earlier lists one item longer than later ones.
   */
  public void loadForecast(JSONArray data) {
    rows.clear();
    ArrayList<ForecastItem> mainItems = new ArrayList<>();
    ArrayList<ForecastItem> feelsLikeItems = new ArrayList<>();
    ArrayList<ForecastItem> windItems = new ArrayList<>();
    ArrayList<ForecastItem> humidityItems = new ArrayList<>();
    ArrayList<ForecastItem> pressureItems = new ArrayList<>();
    try {
      String currentDate = "";
      for (int i = 0; i < data.length(); ++i) {

        ForecastItem mainItem = new ForecastItem();
        // Main-row items are flagged not visible, so HourlyAdapter hides their cell container.
        mainItem.visible = false;
        JSONObject listItem = data.getJSONObject(i);

        // Date
        SimpleDateFormat format = new SimpleDateFormat("EE, dd MMMM", Locale.getDefault());
        Date d = new Date(listItem.getLong("dt") * 1000);
        String result = format.format(d);
        // Capitalizes the first character and lowercases the rest, e.g. "Mon, 05 May" becomes
        // "Mon, 05 may".
        result = result.substring(0, 1).toUpperCase() + result.substring(1).toLowerCase();
        // Only the first entry of each formatted date carries the date. Later entries on that date
        // get an empty string, not null, so HourlyAdapter still shows their date view, just with
        // no text.
        if (!currentDate.equals(result)) {
          mainItem.dateText = result;
          currentDate = result;
        } else {
          mainItem.dateText = "";
        }

        // Time
        format = new SimpleDateFormat("HH:mm");
        mainItem.timeText = format.format(new Date(listItem.getLong("dt") * 1000));

        JSONObject weatherInfo = listItem.getJSONArray("weather").getJSONObject(0);
        JSONObject mainInfo = listItem.getJSONObject("main");

        // Temperature
        long temp = Math.round(mainInfo.getDouble("temp"));
        // Only values above zero get a plus sign: 2.6 rounds to 3 and shows "+3", -0.4 rounds to 0
        // and shows "0", and -3.5 rounds to -3.
        if (temp > 0) {
          mainItem.tempText = "+" + temp;
        } else {
          mainItem.tempText = "" + temp;
        }

        // Icon name and description
        mainItem.iconName = weatherIconName(weatherInfo.getInt("id"), listItem.getLong("dt"));
        mainItem.description = weatherInfo.getString("description").toUpperCase();
        mainItems.add(mainItem);

        // Feels like
        ForecastItem feelsLikeItem = new ForecastItem();
        feelsLikeItem.feelsLikeText = "" + Math.round(mainInfo.getDouble("feels_like"));
        feelsLikeItems.add(feelsLikeItem);

        // Wind
        ForecastItem windItem = new ForecastItem();
        windItem.windText = "" + Math.round(listItem.getJSONObject("wind").getDouble("speed"));
        // A missing or JSON-null deg stores -1, the value HourlyAdapter checks before showing the
        // wind arrow and direction.
        if (!listItem.getJSONObject("wind").isNull("deg")) {
          windItem.windDegrees = listItem.getJSONObject("wind").getDouble("deg");
        } else {
          windItem.windDegrees = -1;
        }
        windItems.add(windItem);

        // Humidity
        ForecastItem humidityItem = new ForecastItem();
        humidityItem.humidityText = mainInfo.getString("humidity");
        humidityItems.add(humidityItem);

        // Pressure
        ForecastItem pressureItem = new ForecastItem();
        // Divides the pressure reading by 1.33324 and rounds, e.g. 1013 gives 759.8, shown as
        // "760".
        pressureItem.pressureText = String.valueOf(Math.round(mainInfo.getDouble("pressure") / 1.33324));
        pressureItems.add(pressureItem);

      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    ForecastGroup group = new ForecastGroup();
    group.setItems(mainItems);
    rows.add(group);

    group = new ForecastGroup();
    group.setItems(feelsLikeItems);
    rows.add(group);

    group = new ForecastGroup();
    group.setItems(windItems);
    rows.add(group);

    group = new ForecastGroup();
    group.setItems(humidityItems);
    rows.add(group);

    group = new ForecastGroup();
    group.setItems(pressureItems);
    rows.add(group);
  }


  @Override
  public void onBindViewHolder(ForecastViewHolder holder, int position) {

    // Row 0 has no label; rows 1 to 4 reveal the label that matches the group order built by
    // loadForecast.
    switch (position) {
      case 1:
        holder.feelsLikeLabel.setVisibility(View.VISIBLE);
        break;
      case 2:
        holder.windLabel.setVisibility(View.VISIBLE);
        break;
      case 3:
        holder.humidityLabel.setVisibility(View.VISIBLE);
        break;
      case 4:
        holder.pressureLabel.setVisibility(View.VISIBLE);
        break;
    }

    // A new adapter is attached on every bind; the list and its scroll listener are registered
    // only on its first bind.
    HourlyAdapter adapter = new HourlyAdapter(context, rows.get(position).getItems());

    holder.hourlyList.setHasFixedSize(true);
    holder.hourlyList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
    holder.hourlyList.setAdapter(adapter);
    holder.hourlyList.setNestedScrollingEnabled(false);
    // contains keeps one registration per RecyclerView instance, so a holder rebound to another
    // position keeps a single listener.
    if (!this.hourlyLists.contains(holder.hourlyList)) {
      this.hourlyLists.add(holder.hourlyList);
      holder.hourlyList.addOnScrollListener(new ScrollSyncListener());
    }


  }

  @Override
  public ForecastViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    View itemView = LayoutInflater.
            from(parent.getContext()).
            inflate(LayoutIds.forecast_row, null);
    ForecastViewHolder holder = new ForecastViewHolder(itemView);
    return holder;
  }


  public class ForecastViewHolder extends RecyclerView.ViewHolder
  {
    protected RecyclerView hourlyList;
    protected TextView feelsLikeLabel;
    protected TextView windLabel;
    protected TextView humidityLabel;
    protected TextView pressureLabel;

    public ForecastViewHolder(View v) {
      super(v);

      feelsLikeLabel = v.findViewById(ViewIds.feels_like_text);
      windLabel = v.findViewById(ViewIds.wind_text);
      humidityLabel = v.findViewById(ViewIds.humidity_text);
      pressureLabel = v.findViewById(ViewIds.pressure_text);
      hourlyList = v.findViewById(ViewIds.hourly_list);
    }

  }

  /**
   * Forwards a scroll on one hourly list to the others. Setting scrollSyncing first makes the
   * onScrolled calls triggered by the forwarded scrollBy calls return at once, so scrolls do not
   * bounce back and forth between lists.
   */
  public class ScrollSyncListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      if (!scrollSyncing) {
        scrollSyncing = true;
        syncScrollBy(recyclerView, dx, dy);
        scrollSyncing = false;
      }
    }
  }

  /**
   * Scrolls every registered list except source by the same deltas, e.g. a 40 px horizontal scroll
   * on the wind row moves each other row by 40 px.
   */
  public void syncScrollBy(RecyclerView source, int scrollX, int scrollY) {
    for (RecyclerView rv : this.hourlyLists) {
      if (!rv.equals(source)) {
        rv.scrollBy(scrollX, scrollY);
      }
    }
  }


}
