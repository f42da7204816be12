package com.rendavo.android.mobileassistant.util;

/**
 * This class allows a single parameter to be passed to the run function.
 * 
 */
public class RunnableWithParameter<T> implements Runnable {
	
	/**
	 * This constructor takes the object to pass to run() and 
	 * stores it until run() is called.
	 * 
	 * @param parameter
	 * 		The parameter that gets passed to run
	 */
	public RunnableWithParameter(T parameter) {
		// The value is kept as given and read by run() in a subclass.
		this.parameter = parameter;
	}
	
	/**
	 * This method should be overridden with the code to run.
	 * The parameter passed to run() is stored in parameter.
	 */
	@Override
	public void run() {}
	
	protected T parameter;

}
