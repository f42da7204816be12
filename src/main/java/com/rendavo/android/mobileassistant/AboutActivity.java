package com.rendavo.android.mobileassistant;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.rendavo.android.mobilemeet.R;

import daldario.common.util.logger.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AboutActivity extends OptionsMenuActivity
{
	private static final String VERSION_PLACEHOLDER = "#APP_VERSION#";
	private static final String CUREENT_YEAR = "#current_year#";
	
	
	TextView m_tvAboutExistence;
	
	/* (non-Javadoc)
	 * @see com.rendavo.android.mobileassistant.OptionsMenuActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState ) ;
		setContentView( R.layout.about ) ;
		
		m_tvAboutExistence = (TextView)findViewById( R.id.label_about_existence );
		String txt = m_tvAboutExistence.getText().toString() ;
		//Put the current year into the copyright text: 
		String dateStr = Integer.toString(new GregorianCalendar().get(Calendar.YEAR)) ;
		txt = txt.replace( CUREENT_YEAR, dateStr ) ;
		m_tvAboutExistence.setText( txt );
		
		//Add the version from our own package: 
		TextView tvVersion = (TextView)findViewById( R.id.label_about_version ) ;
		String abtVerTxt = tvVersion.getText().toString() ;
		String versionTxt = "" ;
		// If the package lookup fails, the error is logged and the version token is still
		// replaced, using the initial value of versionTxt.
		try
		{
			PackageInfo pack = getPackageManager().getPackageInfo( getPackageName(), 0) ;
			versionTxt = pack.versionName ;
		}
		
		catch(PackageManager.NameNotFoundException e)
		{
			Logger.s_def.log( "error", e, "couldn't look up versionName", null ) ;
		}
		
		abtVerTxt = abtVerTxt.replace( VERSION_PLACEHOLDER, versionTxt ) ;
		tvVersion.setText( abtVerTxt ) ;
	}
}
