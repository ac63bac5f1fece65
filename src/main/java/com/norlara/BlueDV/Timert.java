/*
 * Tick-based timer whose timeout is given in seconds and milliseconds and converted to ticks at
 * the rate thz; callers drive it with clock(tics) and poll hasExpired.
 */
package com.norlara.BlueDV;

import android.util.Log;

public class Timert {
    private int m_ticksPerSec;
    private int m_timeout;
    
    private int m_timer;
    
    public Timert(int thz, int timeout_s, int timeout_ms) 
    {
        m_ticksPerSec = thz;
        m_timeout = 0;

        m_timer = 0;

        if (timeout_s > 0 || timeout_ms > 0) {
            // Long arithmetic keeps the product from overflowing int before the cast. Example: thz
            // 50 with 2 s 0 ms gives 2000·50/1000 + 1 = 101; since start sets m_timer to 1, expiry
            // comes after 100 ticks, which is 2 s at 50 Hz.
            m_timeout = (int) ((timeout_s*1000L+timeout_ms)*m_ticksPerSec/1000L+1L);
        }
    }
    
    public boolean isRunning() {
        return (m_timer > 0);
    }
 
    public void start(int timeout_s, int timeout_ms) {
        setTimeout(timeout_s, timeout_ms);
        start();
    }
    public void start() {
        // With no timeout the timer stays stopped, so start(0, 0) clears the timeout and stops a
        // running timer through setTimeout.
        if (m_timeout > 0) {
            m_timer = 1;
        }
    }
    private void setTimeout(int timeout_s, int timeout_ms) {
        if (timeout_s > 0 || timeout_ms > 0) {
            m_timeout = (int) ((timeout_s*1000L+timeout_ms)*m_ticksPerSec/1000L+1L);
        }
        else {
            m_timeout = 0;
            m_timer = 0;
        }
    }
    public void stop() {
    	Log.d("timer","m_timer in stop = " + Integer.toString(m_timer));
        m_timer = 0;
    }
 
    public boolean hasExpired() {
    	
       return (m_timeout == 0 || m_timer==0 ? false : m_timer>=m_timeout);
    }
 
    void clock(int tics) 
    {
    	if ( m_timer > 0 &&  m_timeout > 0) {
            m_timer+=tics; 
        }
    }
    
}
