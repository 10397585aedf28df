package app.weather;

/**
 * One cell of a forecast row. ForecastAdapter fills only the fields its row shows; HourlyAdapter
 * shows a view only when its field is set (non-null text, or a wind bearing other than -1).
 */
public class ForecastItem
{
  /** False hides the cell's hourly_container (the main row sets it so). */
  public boolean visible = true;

  /**
   * All text fields hold display-ready strings; a field left null keeps its view hidden in the
   * hourly cell.
   */
  public String dateText;
  public String timeText;
  /** Asset name under weather_icon/, without ".png", e.g. "wi-rain". */
  public String iconName;
  public String description;
  public String tempText;
  public String feelsLikeText;
  public String windText;
  public String humidityText;
  public String pressureText;

  /** Wind bearing in degrees; -1 means no direction, so no arrow is shown. */
  public double windDegrees = -1;
}
