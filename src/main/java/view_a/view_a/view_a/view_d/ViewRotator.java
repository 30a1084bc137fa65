/*
 * Turns a group of views to one rotation. As an orientation listener it turns them to each new
 * orientation bucket, so buttons and spinners stay upright for the user.
 */
package view_a.view_a.view_a.view_d;

import android.view.View;

import java.util.ArrayList;

public class ViewRotator implements OrientationListener {
    public ArrayList<View> views = new ArrayList<>();

    public void addView(View view) {
        views.add(view);
    }

    public void setRotation(float rotation) {
        new GroupRotator().rotate(rotation, views.toArray());
    }

    @Override
    public void onOrientationChanged(int before, int now) {
        setRotation(now);
    }
}
