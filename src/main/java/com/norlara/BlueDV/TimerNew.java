/*
 * Counts ticks supplied by callers and reports expiry once the count reaches a fixed timeout.
 * start sets the count to 1, each clock call adds to it while the timer runs, and hasExpired
 * compares it with the timeout. A timeout of 0 disables both counting and expiry.
 */
package com.norlara.BlueDV;

import android.util.Log;

public class TimerNew {
    private int m_timer_counter;
    private int m_timeout_counter;
    
    public TimerNew(int timeout) 
    {
    	m_timeout_counter = timeout;
        m_timer_counter = 0;
    }
    
    public boolean isRunning() {
        return (m_timer_counter > 0 );
    }
 
    public void start() {
    	Log.d("timer","Started");
        m_timer_counter = 1;
    }
    
    private void setTimeout(int timeout) {
    	m_timeout_counter = timeout;
    }
 
    public void stop() {
    	Log.d("timer","Stopped");
        m_timer_counter = 0;
    }
 
    /**
     * Example: with timeout 3, the timer expires after two clock() calls (1 → 2 → 3); a stopped
     * timer reports not expired.
     */
    public boolean hasExpired() {
    	
       if (m_timeout_counter == 0 || m_timer_counter==0)
       {
    	   return false;
       }
       else if(m_timer_counter >= m_timeout_counter) {
    	   Log.d("timer","Has Expired : " + Integer.toString(m_timer_counter) + " max : " + Integer.toString(m_timeout_counter));
    	   return true;
       }
       else
    	   return false;
    }
 

    void clock(int ticks) 
    {
    	if ( m_timer_counter  > 0 &&  m_timeout_counter > 0) {
    		Log.d("timer","Timer +ticks : " + Integer.toString(m_timer_counter));
    		m_timer_counter+=ticks;
    	}
    }
    
    void clock() 
    {	
        if ( m_timer_counter  > 0 &&  m_timeout_counter > 0) {
        	 Log.d("timer","Timer ++ : " + Integer.toString(m_timer_counter));
            m_timer_counter++;
        }
    }
    

       
    
}
