/*
 * A drawing Path that can pass through Java serialization. moveTo and lineTo are recorded as
 * [code, x, y] entries, with code 0 for a move and 1 for a line, and reset clears these entries
 * together with the geometry.
 */
package app.payment.util;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SerializablePath extends Path implements Serializable {

    // Path's own geometry is not serialized, so the drawn points are kept here and replayed on restore.
    private final ArrayList<float[]> points = new ArrayList<>();

    @Override
    public void moveTo(float x, float y) {
        points.add(new float[]{0, x, y});
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        points.add(new float[]{1, x, y});
        super.lineTo(x, y);
    }

    @Override
    public void reset() {
        points.clear();
        super.reset();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Replays the entries through the superclass methods so they are not recorded a second
        // time; only moves and lines are restored.
        for (float[] point : points) {
            if (point[0] == 0) {
                super.moveTo(point[1], point[2]);
            } else {
                super.lineTo(point[1], point[2]);
            }
        }
    }
}
