/*
 * Drives MotionRunner.main end to end through request folders, each holding request.properties and
 * input.raw in a temporary directory, then reads transforms.csv, result.properties or output.raw
 * written beside them. Synthetic videos of four Gaussian blobs with known poses check both
 * estimation routes against the transforms that built them, one test checks the warp action pixel
 * by pixel, and another checks refusal messages for bad requests.
 */
package ripr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MotionRunnerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a request folder; returns the path of its request.properties. */
    private String request(String properties, byte[] input) throws IOException {
        // A fresh folder per call keeps each request's outputs apart.
        final Path directory = folder.newFolder().toPath();
        Files.write(directory.resolve("input.raw"), input);
        return Files.writeString(directory.resolve("request.properties"), properties).toString();
    }

    private static String refusal(String request) {
        // Returns the IllegalArgumentException message so tests can match the exact refusal.
        return assertThrows(IllegalArgumentException.class, () -> MotionRunner.main(new String[] {request})).getMessage();
    }

    /** Estimates 64 x 48 Gaussian blobs moved by each row's dx, dy, theta, times its gain; checks the transforms. */
    private List<String> estimate(String properties, double amplitude, double[][] frames) throws Exception {
        // Each frame is 64 x 48 little-endian float32 values, 4 bytes each.
        final ByteBuffer input = ByteBuffer.allocate(frames.length * 64 * 48 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (final double[] frame : frames) {
            for (int i = 0; i < 64 * 48; i++) {
                // The baseline is 100 - amplitude / 2, so amplitude -100 gives a 150 background
                // with dark blobs.
                double value = 100 - amplitude / 2;
                // Each blob is {x offset, y offset, spread}; offsets are measured from the centre
                // (31.5, 23.5) of a 64 x 48 frame.
                for (final double[] blob : new double[][] {{-11.5, -8.5, 18}, {8.5, 6.5, 50}, {-3.5, 10.5, 32}, {13.5, -11.5, 18}}) {
                    // Offsets are turned by theta then moved by dx, dy, the same convention the
                    // estimated transforms use.
                    final double x = Math.cos(frame[2]) * blob[0] - Math.sin(frame[2]) * blob[1] + frame[0] + 31.5 - i % 64;
                    final double y = Math.sin(frame[2]) * blob[0] + Math.cos(frame[2]) * blob[1] + frame[1] + 23.5 - i / 64;
                    value += amplitude * Math.exp(-(x * x + y * y) / blob[2]);
                }
                // The gain scales a whole frame, changing its sum and so the bright and dim choice
                // without moving the blobs.
                input.putFloat((float) (value * frame[3]));
            }
        }
        final String request = request("frames=" + frames.length + "\nwidth=64\nheight=48\ndtype=float32\n" + properties, input.array());
        MotionRunner.main(new String[] {request});
        final List<String> lines = Files.readAllLines(Path.of(request).resolveSibling("transforms.csv"));
        for (int frame = 0; frame < frames.length; frame++) {
            // Row 0 is the header; fields 1..3 are dx, dy, theta, checked to 0.3 pixel and 0.01
            // rad.
            final String[] fields = lines.get(frame + 1).split(",");
            for (int i = 0; i < 3; i++) assertEquals(frames[frame][i], Double.parseDouble(fields[i + 1]), i < 2 ? 0.3 : 0.01);
        }
        return Files.readAllLines(Path.of(request).resolveSibling("result.properties"));
    }

    @Test
    public void warpMovesEachFrameBackByItsShift() throws Exception {
        // 2 frames x 2 channels x 4 x 3 pixels give 48 uint16 values, 96 bytes.
        final ByteBuffer input = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN);
        // Values above 32767 wrap as signed shorts, hence the & 0xffff when reading back.
        for (int i = 0; i < 48; i++) input.putShort((short) (40000 + i));
        final String request = request("action=warp\nframes=2\nwidth=4\nheight=3\ndtype=uint16\nchannels=2\n", input.array());
        final Path transforms = Path.of(request).resolveSibling("transforms.csv");
        // One transform row for two frames must be refused.
        Files.writeString(transforms, "frame,dx,dy,theta_radians\n1,0,0,0\n");
        assertEquals("Transform count differs from the input", refusal(request));

        Files.writeString(transforms, "frame,dx,dy,theta_radians\n1,0,0,0\n2,1,-1,0\n");
        MotionRunner.main(new String[] {request});
        final ByteBuffer output = ByteBuffer.wrap(Files.readAllBytes(transforms.resolveSibling("output.raw"))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(96, output.capacity());
        for (int i = 0; i < 48; i++) {
            // The first 24 values get shift 0 and the last 24 the second transform's (1, -1).
            final int shift = i / 24;
            // Output (x, y) samples (x + 1, y - 1), an index offset of -3; i = 29 (x 1, y 1)
            // expects 40026.
            final boolean inside = i % 4 + shift < 4 && i % 12 / 4 - shift >= 0;
            assertEquals(inside ? 40000 + i - 3 * shift : 0, output.getShort() & 0xffff);
        }
    }

    @Test
    public void longitudinalReferenceFindsShiftsBrightFrameAndOnlyThePersistentJump() throws Exception {
        // Gain 1.5 makes frame 2 brightest and 0.7 frame 6 dimmest (expected frame numbers count
        // from 1); the pose at frame 3 changes again at frame 4, so only the turned pose held from
        // frame 4 is a persistent jump.
        final List<String> result = estimate("image_type=FLUORESCENCE\nroute=LONGITUDINAL_REFERENCE\nworkers=3\n", 100, new double[][] {
            {0, 0, 0, 1}, {0, 0, 0, 1.5}, {5, -3, 0, 1}, {2.5, 3.5, 0.04, 1}, {2.5, 3.5, 0.04, 1}, {2.5, 3.5, 0.04, 0.7}});
        assertTrue(result.toString(), result.containsAll(List.of("recipe_id=longitudinal_reference.fluorescence.intermittent_jumps",
                "subtype=jump_segments", "bright_reference_frame=2", "dim_reference_frame=6", "persistent_jump_frames=[4]",
                "rigid_jump_frames=[4]", "endpoint_jump_frame=4", "weak_frames=[]")));
    }

    @Test
    public void biologicalForegroundRegistersDarkBrightfieldBlobs() throws Exception {
        // Negative amplitude gives dark blobs, which the brightfield negation turns bright.
        final List<String> result = estimate("image_type=BRIGHTFIELD\nroute=BIOLOGICAL_FOREGROUND\nworkers=2\n", -100, new double[][] {
            {0, 0, 0, 0.9}, {3, -2, 0, 1}, {-1.5, 2.5, 0, 1}});
        // Each frame's foreground count is expected to have three digits.
        assertTrue(result.toString(), result.contains("subtype=biological_foreground_recommended")
                && result.stream().anyMatch(line -> line.matches("support=\\[\\d{3}, \\d{3}, \\d{3}]")));
    }

    @Test
    public void mainRefusesWhatItChecks() throws Exception {
        final String valid = "frames=2\nwidth=2\nheight=2\ndtype=uint8\nimage_type=FLUORESCENCE\nroute=LONGITUDINAL_REFERENCE\n";
        // Each case repeats a key after the valid ones; the expected messages show the appended
        // value is the one checked.
        assertEquals("Unsupported native pixel type: int32", refusal(request(valid + "dtype=int32\n", new byte[8])));
        assertEquals("At least two two-dimensional frames are required", refusal(request(valid + "frames=1\n", new byte[8])));
        assertEquals("Unknown action", refusal(request(valid + "action=other\n", new byte[8])));
        assertEquals("Workers must be in 1..16", refusal(request(valid + "workers=0\n", new byte[8])));
        // Two 2 x 2 uint8 frames need 8 bytes, so a ninth byte is refused.
        assertEquals("Unexpected additional input pixels", refusal(request(valid, new byte[9])));
    }
}
