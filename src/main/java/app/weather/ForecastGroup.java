/*
 * Holds one row's forecast items; setItems keeps the given list reference, not a copy.
 */
package app.weather;

import java.util.ArrayList;

public class ForecastGroup
{
  private ArrayList<ForecastItem> items;

  public ArrayList<ForecastItem> getItems() {
    return items;
  }

  public void setItems(ArrayList<ForecastItem> items) {
    this.items = items;
  }
}
