/*
 * Callbacks for advertiser loading: success delivers the source presentation and the advertiser
 * list, while failure carries no details.
 */
package com.galtero.downloader;

import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.structure.Advertiser;

import java.util.List;

public interface IAdvertisersListener {
	void onAdvertisersLoadCompleted(AdvertisersServerPresentation src, List<Advertiser> advertisers);
	void onAdvertisersLoadFail();
}
