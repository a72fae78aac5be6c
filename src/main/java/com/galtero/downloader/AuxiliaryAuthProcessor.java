/*
 * Resolves authorization preferences for one issue, first from AuthorizationPreferencesStore and
 * then from AuthorizationDB, and otherwise fetches them with an AuthorizationProcessor.
 * authorize() builds and starts the processor with this object as its listener. The processor's
 * callbacks save successful results back into the store and pass success or failure to the
 * caller's listener. authorize() must run before either callback, since both use the processor it
 * creates.
 */
package com.galtero.downloader;

import com.galtero.downloader.AuthorizationDB.AuthorizationData;
import com.galtero.downloader.AuthorizationProcessor.AuthorizationPreferences;
import com.galtero.downloader.AuthorizationProcessor.IOnAuthPreferencesLoadListener;
import com.galtero.helper.AuthorizationPreferencesStore;

public class AuxiliaryAuthProcessor implements IOnAuthPreferencesLoadListener {
	
	public static interface IOnAuxiliaryAuthProcessorCompleteListener {
		public void onAuxiliaryAuthProcessorComplete(AuthorizationPreferences prefs);
		public void onAuxiliaryAuthProcessorFail();
	}

	private AuthorizationProcessor proc;
	
	private int issueId;
	
	private IOnAuxiliaryAuthProcessorCompleteListener listener;
	
	public AuxiliaryAuthProcessor(int issueId, IOnAuxiliaryAuthProcessorCompleteListener l) {
		this.issueId = issueId;
		listener = l;
	}
	
	/**
	 * Returns the stored preferences if present. Otherwise it returns a default-constructed object
	 * when the database entry for the issue says no authorization is required, and null when the
	 * entry is missing or requires authorization.
	 */
	public AuthorizationPreferences checkLoadedPreferences() {
		AuthorizationPreferences ret = AuthorizationPreferencesStore.getCurrentAuthorizationPreferences(issueId);
		if (ret == null) {
			AuthorizationData authData = AuthorizationDB.checkAuthDB(0, issueId);
			if (authData != null && ! authData.isAuthorizationRequired()) {
				ret = new AuthorizationPreferences();
			}
		}
		return ret;
	}
	
	public void authorize() {
		AuthorizationData authData = AuthorizationDB.checkAuthDBForMagazineAuthData(111);
		// Login and password are passed only when the entry exists and requires authorization;
		// otherwise the processor gets the issue id alone.
		if (authData != null && authData.isAuthorizationRequired()) {
			proc = new AuthorizationProcessor(issueId, authData.getLogin(), authData.getPassword());
		}else{
			proc = new AuthorizationProcessor(issueId);
		}
		// Registering before start lets a result reported during start still reach this object.
		proc.addListener(this);
		proc.start();
	}

	@Override
	public void onAuthPreferencesLoad(int issueId, AuthorizationPreferences prefs) {
		proc.removeListener(this);
		// Saving here lets a later checkLoadedPreferences call return these preferences without
		// another authorization run.
		AuthorizationPreferencesStore.setCurrentAuthorizationPreferences(issueId, prefs);
		if (listener != null) listener.onAuxiliaryAuthProcessorComplete(prefs);
	}

	@Override
	public void onAuthPreferencesLoadFails(int issueId) {
		proc.removeListener(this);
		if (listener != null) listener.onAuxiliaryAuthProcessorFail();
	}
	
}
