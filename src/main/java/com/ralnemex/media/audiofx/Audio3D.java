package com.ralnemex.media.audiofx;

import android.media.audiofx.AudioEffect;

import java.util.UUID;

/**
 * Wraps the 3D spatializer engine. Getters cache the engine value, with 0 meaning not yet read.
 * Setters write to the engine first and update the cache only after that succeeds.
 */
public class Audio3D extends AudioEffect 
{
	private static final String TAG = "Audio3D";

	/* 
	 * The identifier of the 3D Audio effect
	 */
	private static final UUID EFFECT_IID_3D = UUID.fromString("b5888fa0-9b45-11e1-9ee2-0002a5d5c51b");

	/*
	 * Parameter for 3D spatializer: x position
	 * Param Value size: 4 bytes
	 */
	private int mXPosition = 0;
	public static final int THREE_D_POSITION_X = 0;
	
	/*
	 * Parameter for 3D spatializer: y position
	 * Param Value size: 4 bytes
	 */
	private int mYPosition = 0;
	public static final int THREE_D_POSITION_Y = 1;

	/*
	 * Parameter for 3D spatializer: z position
	 * Param Value size: 4 bytes
	 */
	private int mZPosition = 0;
	public static final int THREE_D_POSITION_Z = 2;

	/*
	 * Parameter for 3D spatializer: Azimuth angle from listener
	 */
	public static final int THREE_D_POSITION_AZ = 3;

	/*
	 * Parameter for 3D spatializer: Elevation angle from listener
	 */
	public static final int THREE_D_POSITION_EL = 4;
	
	/*
	 * Parameter for 3D spatializer: Sound source distance from listener
	 */
	public static final int THREE_D_POSITION_DIST = 5;
	
	/*
	 * Parameter for 3D spatializer: Maximum rolloff
	 * Param Value size: 4 bytes
	 */
	public static final int THREE_D_ROLLOFF_DISTANCE_MAX = 7;
	private int mMaxRolloff = 0;

	/*
	 * Parameter for 3D spatializer: Minimum rolloff
	 * Param Value size: 4 bytes
	 */
	public static final int THREE_D_ROLLOFF_DISTANCE_MIN = 6;
	private int mMinRolloff = 0;

	/*
	 * Parameter for 3D spatializer: Rolloff factor
	 * Param Value size: 4 bytes
	 */
	public static final int THREE_D_ROLLOFF_FACTOR = 8;
	private int mRolloffFactor = 0;

	/*
	 * Parameter for 3D spatializer: Rolloff Mute
	 * Param Value size: 4 bytes
	 */
	public static final int THREE_D_ROLLOFF_MUTE = 9;
	private int mRolloffMute = 0;

	/*
	 * Parameter for 3D spatializer: Rolloff model
	 * Param Value size: 4 bytes
	 */
	public static final int THREE_D_ROLLOFF_LIN = 10;
	private int mRolloffModel = 0;

	 
	/**
	 * Interface definition of a callback to be invoked when the 3D effect parameters are changed.
	 */
	public interface OnParameterChangeListener  {
		/**
		 * Method called upon change of a 3D effect parameter value
		 * @param effect the Audio3D on which the interface is registered.
		 * @param status status of the set operation.
		 * @param param ID of the modified parameter. See {@link Audio3D#THREE_D_POSITION_X}...
		 * @param param2 second parameter word, or -1 if there is none.
		 * @param value the new parameter value.
		 */
		void onParameterChange(Audio3D effect, int status, int param, int param2, int value);
	}
	
	/**
	 * Internal listener registered with the super class (AudioEffect) to receive notifications
	 * of changes in effect parameters. It relays changes to the listener passed to this instance.
	 */
	private class BaseParameterListener implements AudioEffect.OnParameterChangeListener {
		final Audio3D owner;
		
		BaseParameterListener(Audio3D owner) {
			this.owner = owner;
		}
		
		/* 
		 * Parameter values are stored as an int or short in an array of byte and must
		 * be converted to integer for interpretation.
		 */
		@Override
		public void onParameterChange(AudioEffect effect, int status, byte[] param, byte[] value)  {
			OnParameterChangeListener l = null;

			// Copy the listener under the lock and call it outside, so a slow listener, or one
			// that calls setParameterListener, does not hold mParamListenerLock.
			synchronized (mParamListenerLock) {
				if (owner.mParamListener != null) {
					l = owner.mParamListener;
				}
			}
			if (l != null) {
				// param holds one or two 4-byte words: the ID, then an optional second word. With
				// fewer than 4 bytes p stays -1; with fewer than 8 v1 stays -1. For example, 8
				// bytes give p from bytes 0-3 and v1 from bytes 4-7.
				int p = -1;
				int v1 = -1;
				/* 
				 * Extract the parameter ID from the returned array of byte.
				 */
				if (param.length >= 4) {
					p = owner.byteArrayToInt(param, 0);
					if (param.length >= 8) {
						v1 = owner.byteArrayToInt(param, 4);
					}
				}
				
				// Only a 2-byte short or a 4-byte int is decoded; any other length leaves v at -1.
				int v = -1;
				if (value.length == 2) {
					v = owner.byteArrayToShort(value, 0);
				} else if (value.length == 4) {
					v = owner.byteArrayToInt(value, 0);
				}
				
				/*
				 * Call the relevant listener with the modified parameter.
				 */
				if (p != -1 && v != -1) {
					// Nothing is relayed when the ID or the value could not be decoded, and a
					// genuine value of -1 is dropped too.
					l.onParameterChange(owner, status, p, v1, v);
				}
			}
		}
	}

	// Listener state
	OnParameterChangeListener mParamListener = null;
	private BaseParameterListener mBaseParamListener = null;
	final Object mParamListenerLock = new Object();
	
	// Helper method
	private int getParam(int param) {
		// One int ID in, one 4-byte int value out. checkStatus throws on a failing status, so no
		// value is returned on error.
		int[] p = new int[1];
		p[0] = param;
		int[] v = new int[1];
		checkStatus(getParameter(p, v));
		return v[0];
	}
	
	private void setParam(int param, int value) {
		int[] v = new int[1];
		int[] p = new int[1];
		p[0] = param;
		v[0] = value;
		checkStatus(setParameter(p, v));
	}
	
	/**
	 * Constructor.
	 * See {@link android.media.audiofx.AudioEffect} class for a description on effect engines and their use.
	 * @param priority the priority level requested by the application for controlling the 3D effect
	 * engine.
	 * @param audioSession system wide audio session identifier.
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 * @throws UnsupportedOperationException
	 * @throws RuntimeException     
	 */
	public Audio3D(int priority, int audioSession) {
		// The engine is chosen by this implementation UUID; EFFECT_TYPE_NULL places no constraint
		// on the type.
		super(EFFECT_TYPE_NULL, EFFECT_IID_3D, priority, audioSession);
	}


	public int getMaxRolloff() {
		// A cached 0 cannot be told from not-yet-read, so a real value of 0 is fetched from the
		// engine on every call.
		if (mMaxRolloff != 0) return mMaxRolloff;
		mMaxRolloff = getParam(THREE_D_ROLLOFF_DISTANCE_MAX);
		return mMaxRolloff;
	}
		
	public int getMinRolloff() {
		if (mMinRolloff != 0) return mMinRolloff;
		mMinRolloff = getParam(THREE_D_ROLLOFF_DISTANCE_MIN);
		return mMinRolloff;
	}
	
	public int getRolloffFactor()  {
		if (mRolloffFactor != 0) return mRolloffFactor;
		mRolloffFactor  = getParam(THREE_D_ROLLOFF_FACTOR);
		return mRolloffFactor;
	}
	
	
	public int getRolloffModel() {
		if (mRolloffModel != 0) return mRolloffModel;
		mRolloffModel = getParam(THREE_D_ROLLOFF_LIN);
		return mRolloffModel;
	}
	
	public int getRolloffMute()  {
		if (mRolloffMute != 0) return mRolloffMute;
		mRolloffMute = getParam(THREE_D_ROLLOFF_MUTE);
		return mRolloffMute;
	}
	
	
	public int getXPosition()  {
		if (mXPosition != 0) return mXPosition;
		mXPosition = getParam(THREE_D_POSITION_X);
		return mXPosition;
	}
	
	public int getYPosition()  {
		if (mYPosition != 0) return mYPosition;
		mYPosition = getParam(THREE_D_POSITION_Y);
		return mYPosition;
	}
	
	public int getZPosition()  {
		if (mZPosition != 0) return mZPosition;
		mZPosition = getParam(THREE_D_POSITION_Z);
		return mZPosition;
	}

	
	/**
	 * @param maxRolloff the maximum rolloff value.
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 * @throws UnsupportedOperationException
	 */
	
	public void setMaxRolloff(int maxRolloff)  {
		// If the write fails, setParam throws before the cache changes, so the cache never holds a
		// value the engine rejected.
		setParam(THREE_D_ROLLOFF_DISTANCE_MAX, maxRolloff);
		mMaxRolloff = maxRolloff;
	}
	
	public void setMinRolloff(int minRolloff)  {
		setParam(THREE_D_ROLLOFF_DISTANCE_MIN, minRolloff);
		mMinRolloff = minRolloff;
	}

	/**
	 * Registers an {@link Audio3D.OnParameterChangeListener} interface.
	 * @param listener the listener to notify of parameter changes
	 */
	public void setParameterListener(Audio3D.OnParameterChangeListener listener) {
		synchronized (mParamListenerLock) {
			// Only the first listener is kept; later calls do nothing while one is set.
			if (mParamListener == null) {
				mParamListener = listener;
				// The base listener decodes AudioEffect's raw byte arrays into ints and relays
				// them to mParamListener.
				mBaseParamListener = new BaseParameterListener(this);
				super.setParameterListener(mBaseParamListener);
			}
		}
	}

	/**
	 * @param factor the rolloff factor.  
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 * @throws UnsupportedOperationException
	 */
	public void setRolloffFactor(int factor) {
        setParam(THREE_D_ROLLOFF_FACTOR, factor);
        mRolloffFactor = factor;
	}
	
	public void setRolloffModel(int model)  {	
		setParam(THREE_D_ROLLOFF_LIN, model);
		mRolloffModel = model;
	}
	
	public void setRolloffMute(int mute)  {
		setParam(THREE_D_ROLLOFF_MUTE, mute);
		mRolloffMute = mute;
	}
	
	public void setXPosition(int xPosition)  {
		setParam(THREE_D_POSITION_X, xPosition);
		mXPosition = xPosition;
	}
	
	public void setYPosition(int yPosition)  {
		setParam(THREE_D_POSITION_Y, yPosition);
		mYPosition = yPosition;
	}
	
	public void setZPosition(int zPosition)  {
		setParam(THREE_D_POSITION_Z, zPosition);
		mZPosition = zPosition;
	}
}
