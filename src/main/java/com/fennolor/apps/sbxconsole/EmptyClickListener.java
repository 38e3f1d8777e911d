/*
 * Click listener whose onClick does nothing; it stores the service but never reads it.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class EmptyClickListener implements View.OnClickListener 
{	
	final ConsoleService service;
	EmptyClickListener(ConsoleService service)
	{
		this.service = service;		
	}
	
	@Override
	public void onClick(View v) 
	{	
	}	
}
