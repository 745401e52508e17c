/*
 * Launches the main screen once and prints four things: the tab titles with the selected one
 * marked, the text of every list row, the latest toast when the list is empty, and each visible
 * options-menu item. It then draws the window's decor view into an ARGB bitmap and writes it as a
 * PNG.
 */
package com.lanvoria.app.crmtrial3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here, with the device's calendar and contacts filled:
 * prints what the main screen shows and saves its picture to target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Device.fill();
        CRM_lanvoriaTab main = MainScreenTest.start();
        ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++)
            System.out.println("tab: " + bar.getTabAt(i).getText() + (i == bar.getSelectedNavigationIndex() ? " (selected)" : ""));
        ListView lista = (ListView) main.findViewById(R.id.lista);
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            System.out.println("row: " + text(lista.getAdapter().getView(i, null, lista)));
        if (lista.getAdapter().isEmpty()) System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        Menu menu = MainScreenTest.menu(main);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) System.out.println("menu: " + menu.getItem(i).getTitle());
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        View decor = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    /**
     * Joins the text of every TextView depth-first, each followed by one space, so a header with
     * texts Open, Acme and 2 gives "Open Acme 2 ", the form the list tests compare against. Views
     * that are neither TextView nor ViewGroup add nothing.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
