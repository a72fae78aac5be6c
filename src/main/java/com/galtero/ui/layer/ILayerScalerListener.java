/*
 * Lets a listener receive a Scaler through changeScaler.
 */
package com.galtero.ui.layer;

public interface ILayerScalerListener {
	public void changeScaler(Scaler scaler);

}
