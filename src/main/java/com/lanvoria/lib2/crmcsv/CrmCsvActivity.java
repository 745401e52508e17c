package com.lanvoria.lib2.crmcsv;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import java.io.File;
import java.io.PrintWriter;

public class CrmCsvActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    } 
    
    /**
     * Writes every cursor row to a semicolon-separated file under the package's data folder and
     * returns that file. A failure to write is thrown on to the caller, with the file closed.
     */
    public File EsportaToCSV(String filename, String packageName,Cursor  c)
    {
File folder=new File("/sdcard/Android/data", packageName);    
folder.mkdirs();
File file=new File("/sdcard/Android/data/"+packageName, filename);
PrintWriter os=null;
try
{
	file.createNewFile();
	os=new PrintWriter(file);
	String buffer="";
	int i;
    for (i = 0; i < c.getColumnCount(); i++) 
      {buffer+=c.getColumnName(i)+";";}
    os.println(buffer);

    // An empty cursor fails moveToFirst, so the file then holds only the header line.
    if (c.moveToFirst()) 
    {
      while (!c.isAfterLast())
      { buffer="";
        for (i = 0; i < c.getColumnCount(); i++) 
        {buffer+= c.getString(i)+";";}  
        os.println(buffer);
        c.moveToNext();
      }
    }
    os.close();
}
catch (Exception e)
{
	throw new RuntimeException(e);
}    
finally
{
	if (os!=null) os.close();
}




return file;
    }
}
