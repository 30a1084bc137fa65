/*
 * The camera's preview frames as the device camera delivers them: each goes through the worker
 * pool, is turned for the screen's orientation and reaches the listener as an array of its own.
 */
package com.miterio.cgcameraview.camera_implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;

import com.miterio.cgcameraview.camera_view.CGCameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class Camera1Test {

    @Test
    public void upAndDownTurnEachFrameIntoAnArrayOfItsOwn() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        BaseCamera.CameraListener listener = new BaseCamera.CameraListener() {
            public void onCameraViewStart() {
            }

            public void onCameraViewStop() {
            }

            public void onCameraViewFail(Exception exception) {
            }

            public void onPreviewFrame(byte[] data, int width, int height) {
                frames.add(data);
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera1 camera = new Camera1(listener, new CGCameraView(activity));
        camera.startCamera(null, 1920, 1080);
        int w = camera.getPreviewWidth(), h = camera.getPreviewHeight();
        // the top-left pixel marked 1, the top-left chroma pair 7 and 9
        byte[] frame = new byte[w * h * 3 / 2];
        frame[0] = 1;
        frame[w * h] = 7;
        frame[w * h + 1] = 9;

        // up turns 90 degrees clockwise: the top-left goes to the top-right; a blank frame follows
        camera.onPreviewFrame(frame, null);
        awaitFrames(frames, 1);
        camera.onPreviewFrame(new byte[frame.length], null);
        awaitFrames(frames, 2);
        assertNotSame(frames.get(0), frames.get(1));
        assertEquals(1, frames.get(0)[h - 1]);

        // down turns 270 degrees: the top-left goes to the bottom-left, and so does its chroma
        camera.setCameraRotation(BaseCamera.CGCameraOrientation.DOWN);
        camera.onPreviewFrame(frame, null);
        awaitFrames(frames, 3);
        byte[] down = frames.get(2);
        assertEquals(1, down[(w - 1) * h]);
        assertEquals(7, down[w * h + (w / 2 - 1) * h]);
        assertEquals(9, down[w * h + (w / 2 - 1) * h + 1]);
        camera.stopCamera();
    }

    private static void awaitFrames(List<byte[]> frames, int count) throws InterruptedException {
        for (int i = 0; i < 200 && frames.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, frames.size());
    }
}
