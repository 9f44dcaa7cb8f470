/*
 * Loads a bone rig once, in static initialisers, from two bundled JSON resources. The geometry
 * file gives each named bone its pivot, its rest rotation and the eight corners of every cube. The
 * animation file fills a keyframe table of rotations and positions for two loops. pose turns an
 * age in ticks into one bone's interpolated keyframe plus a vertical sink driven by a state and a
 * phase start. bounds places that bone's corners using rest plus pose rotation, the entity's yaw
 * and a world position, then pads the resulting box, and restBottom reuses bounds with an empty
 * pose.
 */
package fr.zalvivik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.util.Mth;

/** Basalisk bone geometry and its two GeckoLib loops (idle and slither), read from the bundled model and animation files. */
public final class BasaliskRig {

    /**
     * Bone index order shared by every table here: 0 is the head, 1 to 17 are the numbered
     * segments and 18 is the tail tip.
     */
    public static final String[] NAMES = new String[19];
    static {
        NAMES[0] = "head";
        // Two-digit zero padding, so bone 1 is segment_01 and bone 17 is segment_17.
        for (int i = 1; i < 18; i++) NAMES[i] = "segment_%02d".formatted(i);
        NAMES[18] = "tail_tip";
    }

    /**
     * Rotation is in radians as produced by angles; translation stays in model units, sixteen to a
     * block, and bounds scales it by 0.0625.
     */
    public record Pose(Vec3 rotation, Vec3 translation) {
        /**
         * Takes the offset in blocks, so 1.5 blocks becomes 24 model units on Y.
         */
        public Pose offsetY(double blocks) { return new Pose(rotation, translation.add(0, blocks * 16.0, 0)); }
    }

    /**
     * Rest data in blocks: the pivot with X flipped, the rest rotation in radians, and every cube
     * corner already turned about its own cube's pivot.
     */
    private record Bone(Vec3 pivot, Vec3 rotation, List<Vec3> corners) {}

    private static final Bone[] BONES = new Bone[19];
    /**
     * Indexed [loop][bone][channel][frame*3+axis]: loop 0 is idle and 1 is slither; channel 0 is
     * rotation in degrees and 1 is position; 99 slots hold 33 frames of three axes, and any frame
     * the file does not key stays 0.0.
     */
    private static final double[][][][] TRACKS = new double[2][19][2][99];

    static {
        // This block must come after the NAMES initialiser, because static blocks run in textual
        // order and indexOf below needs the names filled.
        JsonObject geometry = resource("geckolib/models/entity/basalisk.geo.json");
        JsonObject geo = geometry.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        for (JsonElement element : geo.getAsJsonArray("bones")) {
            JsonObject json = element.getAsJsonObject();
            // Bones whose names are not in NAMES are ignored; a NAMES entry with no matching bone
            // in the file leaves its BONES slot null.
            int index = Arrays.asList(NAMES).indexOf(json.get("name").getAsString());
            if (index < 0) continue;
            List<Vec3> points = new ArrayList<>();
            for (JsonElement cubeElement : json.getAsJsonArray("cubes")) {
                JsonObject cube = cubeElement.getAsJsonObject();
                Vec3 origin = vec(cube, "origin");
                Vec3 size = vec(cube, "size");
                // The factor 0.0625 converts model units to blocks, matching the factor of 16 in
                // Pose.offsetY; a cube with no pivot or rotation key gets Vec3.ZERO from vec.
                Vec3 pivot = convert(vec(cube, "pivot")).scale(0.0625);
                Vec3 rot = angles(vec(cube, "rotation"));
                for (int c = 0; c < 8; c++) {
                    // Bits 0, 1 and 2 of c pick the far side on X, Y and Z, so c=0 is the origin
                    // and c=7 is origin+size, giving all eight corners.
                    Vec3 p = convert(origin.add((c & 1) == 0 ? 0 : size.x, (c & 2) == 0 ? 0 : size.y, (c & 4) == 0 ? 0 : size.z)).scale(0.0625);
                    points.add(rotate(p.subtract(pivot), rot).add(pivot));
                }
            }
            BONES[index] = new Bone(convert(vec(json, "pivot")).scale(0.0625), angles(vec(json, "rotation")), List.copyOf(points));
        }

        JsonObject animations = resource("geckolib/animations/entity/basalisk.animation.json").getAsJsonObject("animations");
        for (int sequence = 0; sequence < 2; sequence++) {
            for (int index = 0; index < NAMES.length; index++) {
                JsonObject animation = animations.getAsJsonObject(sequence == 0 ? "animation.basalisk.idle" : "animation.basalisk.slither");
                JsonObject bone = animation.getAsJsonObject("bones").getAsJsonObject(NAMES[index]);
                for (int channel = 0; channel < 2; channel++) {
                    JsonObject keys = bone.getAsJsonObject(channel == 0 ? "rotation" : "position");
                    if (keys == null) continue;
                    for (Map.Entry<String, JsonElement> key : keys.entrySet()) {
                        // Keyframe times are seconds at eight frames per second, so a key at 0.5
                        // lands on frame 4 and fills slots 12 to 14.
                        int frame = (int) Math.round(Double.parseDouble(key.getKey()) * 8.0);
                        JsonArray components = key.getValue().getAsJsonArray();
                        for (int axis = 0; axis < 3; axis++) {
                            TRACKS[sequence][index][channel][frame * 3 + axis] = components.get(axis).getAsDouble();
                        }
                    }
                }
            }
        }
    }

    private static JsonObject resource(String path) {
        // A missing resource fails requireNonNull with a NullPointerException, and read errors
        // become ExceptionInInitializerError, so either one stops class initialisation.
        try (InputStream input = Objects.requireNonNull(BasaliskRig.class.getResourceAsStream("/assets/moria/" + path))) {
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) { throw new ExceptionInInitializerError(exception); }
    }

    private static Vec3 vec(JsonObject object, String key) {
        // Absent keys count as zero, so a cube or bone without a pivot or rotation stays unturned
        // about the origin.
        if (!object.has(key)) return Vec3.ZERO;
        JsonArray value = object.getAsJsonArray(key);
        return new Vec3(value.get(0).getAsDouble(), value.get(1).getAsDouble(), value.get(2).getAsDouble());
    }
    private static Vec3 convert(Vec3 point) { return new Vec3(-point.x, point.y, point.z); }
    private static Vec3 angles(Vec3 degrees) { return new Vec3(-degrees.x, -degrees.y, degrees.z).scale(Math.PI / 180.0); }
    /**
     * Turns about X first, then Y, then Z, each about the origin; callers subtract and re-add a
     * pivot to turn about that pivot instead.
     */
    static Vec3 rotate(Vec3 point, Vec3 rotation) {
        double cosine = Math.cos(rotation.x), sine = Math.sin(rotation.x);
        double y = point.y * cosine - point.z * sine, z = point.y * sine + point.z * cosine;
        cosine = Math.cos(rotation.y); sine = Math.sin(rotation.y);
        double x = point.x * cosine + z * sine; z = -point.x * sine + z * cosine;
        cosine = Math.cos(rotation.z); sine = Math.sin(rotation.z);
        return new Vec3(x * cosine - y * sine, x * sine + y * cosine, z);
    }

    /** The geometry's lowest point in the rest pose, without the box padding. */
    public static double restBottom(int bone) {
        // Adding 0.08 cancels the padding from bounds; the zero yaw still turns the box 180
        // degrees about Y, which leaves minY unchanged.
        return bounds(bone, new Pose(Vec3.ZERO, Vec3.ZERO), 0, Vec3.ZERO).minY + 0.08;
    }

    public static Pose pose(int bone, double ageTicks, int state, long phaseStart, boolean walk) {
        // 80-tick loop split into 32 keyframes, interpolated linearly
        double frame = Math.floorMod((long) Math.floor(ageTicks * 1000.0), 80_000) / 2500.0;
        // frame lies in [0, 32): ageTicks 45.5 gives 45500 mod 80000 / 2500 = 18.2, so back is 18
        // and amount is 0.2, blending 80% of frame 18 with 20% of frame 19; back+1 reaches at most
        // 32, the last of the 33 frames.
        int back = (int) frame;
        double amount = frame - back, xrot = 0, yrot = 0, zrot = 0, xpos = 0, ypos = 0, zpos = 0;
        for (int channel = 0; channel < 2; channel++) {
            // walk selects the slither loop; channel 0 yields the rotation triple and channel 1
            // the position triple.
            double x = TRACKS[walk ? 1 : 0][bone][channel][back * 3] * (1.0 - amount)
                + TRACKS[walk ? 1 : 0][bone][channel][(back + 1) * 3] * amount;
            double y = TRACKS[walk ? 1 : 0][bone][channel][back * 3 + 1] * (1.0 - amount)
                + TRACKS[walk ? 1 : 0][bone][channel][(back + 1) * 3 + 1] * amount;
            double z = TRACKS[walk ? 1 : 0][bone][channel][back * 3 + 2] * (1.0 - amount)
                + TRACKS[walk ? 1 : 0][bone][channel][(back + 1) * 3 + 2] * amount;
            if (channel == 0) { xrot = x; yrot = y; zrot = z; } else { xpos = x; ypos = y; zpos = z; }
        }
        // Each bone starts its sink 2 ticks after the one before it and takes 30 ticks: bone 3 at
        // age 21 gives (21-6)/30 = 0.5, so state 1 sinks it 6 blocks.
        double age = ageTicks - phaseStart, progress = Mth.clamp((age - bone * 2) / 30.0, 0.0, 1.0);
        // states 1-3 sink, hold and raise the body twelve blocks; state 4 keeps only the head partly lowered
        double dive = state == 1 ? 12.0 * progress
            : state == 2 ? 12.0
            : state == 3 ? 12.0 * (1.0 - progress) : 0.0;
        // State 4 sets a sink only for bone 0; every other bone gets 0 in that state.
        if (state == 4 && bone == 0) dive = 3.25;
        // The sink is in blocks, so 6 blocks leaves as 96 model units off Y; rotations leave here
        // in radians through angles.
        return new Pose(angles(new Vec3(xrot, yrot, zrot)), new Vec3(xpos, ypos - dive * 16.0, zpos));
    }

    /** Axis-aligned box around a posed bone, turned by yaw, moved to the position and padded by 0.08. */
    public static AABB bounds(int bone, Pose pose, float yaw, Vec3 position) {
        Bone rest = BONES[bone];
        Vec3 rotation = rest.rotation.add(pose.rotation);
        // Pose translation is in model units, so it gets the same X flip and scale to blocks as
        // the rest data.
        Vec3 translation = convert(pose.translation).scale(0.0625);
        double minimumX = Double.POSITIVE_INFINITY, minimumY = minimumX, minimumZ = minimumX;
        double maximumX = -minimumX, maximumY = -minimumX, maximumZ = -minimumX;
        // A pure Y turn of 180 degrees minus yaw, so a yaw of 180 leaves the corners unturned.
        Vec3 heading = new Vec3(0, Math.toRadians(180.0F - yaw), 0);
        for (Vec3 corner : rest.corners) {
            // Each corner turns about this bone's own pivot by rest plus pose rotation and moves
            // by the pose translation; the result then turns about the entity origin and is placed
            // at position.
            corner = rotate(corner.subtract(rest.pivot), rotation).add(rest.pivot).add(translation);
            corner = rotate(corner, heading).add(position);
            minimumX = Math.min(minimumX, corner.x); minimumY = Math.min(minimumY, corner.y); minimumZ = Math.min(minimumZ, corner.z);
            maximumX = Math.max(maximumX, corner.x); maximumY = Math.max(maximumY, corner.y); maximumZ = Math.max(maximumZ, corner.z);
        }
        return new AABB(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ).inflate(0.08);
    }

    private BasaliskRig() {}
}
