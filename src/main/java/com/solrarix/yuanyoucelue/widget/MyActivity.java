/*
 * AppCompatActivity base whose Log method writes obj.toString() at debug level under the tag
 * "MyActivity".
 */
package com.solrarix.yuanyoucelue.widget;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class MyActivity extends AppCompatActivity{
    public void Log(Object obj) {
        Log.d("MyActivity", obj.toString());
    }
}
