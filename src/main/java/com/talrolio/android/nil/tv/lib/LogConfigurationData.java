/*
 * Serializable log upload settings, with checkUpload deciding from uploadFlag, countryFlag and the
 * device language.
 */
package com.talrolio.android.nil.tv.lib;

import java.io.Serializable;
import java.util.Locale;

public class LogConfigurationData implements Serializable
{
	public static boolean uploadLog=false;
	public int uploadFlag=0;
	public int countryFlag=3;
	
	/**
	 * Returns false when uploadFlag is 1 or countryFlag is 3. Otherwise a "zh" language needs
	 * countryFlag other than 1, and any other language needs it other than 0; for example, "zh"
	 * with countryFlag 0 gives true. isWifiEnabled is not read.
	 */
	public boolean checkUpload(boolean isWifiEnabled)
	{
		boolean flag=false;
		
		if(uploadFlag==1)
			return flag;
		
		if(countryFlag==3)
			return flag;
		
		String language=Locale.getDefault().getLanguage();
		
		if(language.contains("zh"))
		{
			if(countryFlag!=1)
				flag=true;
				
		}else{
			
			if(countryFlag!=0)
				flag=true;
		}
		
		return flag;
	}

}
