/*
 * Callback interface that receives a single long tick value through onTick.
 */
package app.di.modules;

public interface TickListener {
  void onTick(long tick);
}
