/*
 * Parses a line-based animation text into an ArmorStandAnimation and starts playback sessions for
 * animations. The File and InputStream overloads wrap their source in a Reader and delegate to the
 * Reader overload. That overload reads an optional ENGINE line, then a required ANIMATION header,
 * then one action per line. Each line's leading keyword picks a handler: entity and bone lines
 * register entities and bones on the animation as they arrive, and frame lines add keyframes or
 * effect scripts. A bone line can only attach to an entity declared on an earlier line.
 */
package com.norsavo.phoenixshop.lib.common.services.services.animator;

import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class BlockbenchAnimator {
    private final ServerPlugin plugin;
    public BlockbenchAnimator(ServerPlugin plugin){
        this.plugin = plugin;
    }

    /**
     * FileReader decodes with the platform default charset, whereas the InputStream overload
     * always decodes UTF-8.
     */
    public ArmorStandAnimation importArmorStandAnimation(File file) throws IOException {
        return importArmorStandAnimation(new FileReader(file));
    }
    public ArmorStandAnimation importArmorStandAnimation(InputStream stream) throws IOException {
        return importArmorStandAnimation(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }
    /**
     * The reader, and with it the wrapped source, is closed in the finally block whether parsing
     * succeeds or throws.
     */
    public ArmorStandAnimation importArmorStandAnimation(Reader rawReader) throws IOException{
        BufferedReader reader = new BufferedReader(rawReader);
        try {
            // 1. Read the first line to determine if it's "ENGINE" or "ANIMATION"
            double engineVersion = -1;
            String firstLine = reader.readLine();
            if (firstLine != null && firstLine.startsWith("ENGINE")) {
                // A first line of "ENGINE 1.2" yields 1.2; the value is only used to word the
                // error message below.
                engineVersion = Double.valueOf(firstLine.split(" ")[1]);
                firstLine = reader.readLine(); // Move to the next line
            }

            // Validate that the first line after optional "ENGINE" is "ANIMATION"
            if (firstLine == null || !firstLine.startsWith("ANIMATION")) {
                // The message names the "First" line when no ENGINE line was read and the "Second"
                // line otherwise.
                throw new IOException("Invalid file format: " + ((engineVersion == -1) ? "First" : "Second") + " line must start with 'ANIMATION'");
            }
            ArmorStandAnimation animation = new ArmorStandAnimation();
            // For "ANIMATION walk LOOP 40" the data is "walk LOOP 40", which splits into exactly
            // three tokens: name, type and duration.
            String[] animationData = extractData(firstLine).split(" ");
            if (animationData.length != 3) {
                throw new IOException("Invalid ANIMATION line format. Expected: 'name type durationTicks'");
            }
            animation.setName(animationData[0]);
            // valueOf needs the exact constant name and throws IllegalArgumentException rather
            // than IOException on a mismatch, as parseInt below does with NumberFormatException.
            animation.setType(AnimationType.valueOf(animationData[1]));
            animation.setDurationTicks(Integer.parseInt(animationData[2]));

            // 2. Continue reading the rest of the lines
            String line;
            // Every remaining line must begin with an action keyword; a blank line matches none
            // and makes getActionType throw.
            while ((line = reader.readLine()) != null) {
                ActionType actionType = getActionType(line);  // Determine the action type
                String data = extractData(line);  // Extract the data after the action type

                switch (actionType) {
                    case ENTITY -> processEntityData(animation, data);
                    case BONE -> processBoneData(animation, data);
                    case FRAME -> processFrameData(animation, data);
                    // Reached for any action type other than ENTITY, BONE and FRAME.
                    default -> throw new IOException("Unknown action '"+ actionType + "'");
                }
            }
            return animation;
        } finally {
            if (Collections.singletonList(reader).get(0) != null) {
                reader.close();
            }
        }
    }

    private void processEntityData(ArmorStandAnimation animation, String data) throws IOException {
        String[] boneData = data.split(" ");
        if (boneData.length != 2) {
            throw new IOException("Invalid BONE line format. Expected: 'name entity_type'");
        }
        // Only the first token becomes the entity name; the second is required for the count check
        // but is not used.
        animation.addEntity(new AnimationEntity(boneData[0]));
    }

    private void processBoneData(ArmorStandAnimation animation, String data) throws IOException {
        String[] boneData = data.split(" ");
        if(boneData.length != 2){
            throw new IOException("Invalid BONE line format. Expected: 'name flag'");
        }
        String rawName = boneData[0];
        BoneFlag boneFlag = BoneFlag.valueOf(boneData[1]);
        // The ENTITY flag declares an entity instead of a bone, so later bone lines can attach to
        // it.
        if(boneFlag == BoneFlag.ENTITY){
            if(rawName.contains(".")){
                throw new IllegalStateException("Entity Name can't contain character \".\"");
            }
            animation.addEntity(new AnimationEntity(rawName));
        }else if(animation.getEntities().size() == 1 && !rawName.contains(".")){
            AnimationBone bone = new AnimationBone(rawName, boneFlag);
            // The entity map holds a single key here, so index 0 is that entity's name.
            Object raw = animation.getEntities().keySet().toArray()[0];
            animation.addBone(
                    (String) raw,
                    bone
            );
        } else {
            // "steve.head HEAD" gives entity "steve" and bone "head"; any parts after the second,
            // as in "a.b.c", are ignored.
            String[] split = rawName.split("\\.");
            // A name made only of dots, such as ".", splits into zero parts.
            if(split.length < 1){
                throw new IllegalStateException("Expected at least 1 tag, founded " + split.length + " at \"" + rawName +"\"");
            }
            // A bare name with zero or several entities declared is filed under the entity
            // "generic".
            String entityName = split.length >= 2 ? split[0] : "generic";
            String boneName = split.length >= 2 ? split[1] : split[0];
            AnimationBone bone = new AnimationBone(boneName, boneFlag);
            animation.addBone(entityName, bone);
        }

    }

    private void processFrameData(ArmorStandAnimation animation, String data) throws IOException {
        String[] frameData = data.split(" ");
        if (frameData.length < 2) {
            throw new IOException("Invalid FRAME line format. Expected at least 2 data");
        }
        int frame = Integer.parseInt(frameData[0]);
        // The type is lowercased, so comparisons below match regardless of case.
        String type = frameData[1].toLowerCase(); // "position", "rotation", or "effect"
        if ("effect".equalsIgnoreCase(type)) {
            if(frameData.length != 4) {
                throw new IOException("Invalid FRAME line format. Expected: 'frame effect instruction script'");
            }
            String effect = frameData[2];
            // Effect kinds other than "instruction" are skipped without error.
            if(!"instruction".equalsIgnoreCase(effect)){
                return;
            }
            // The script must be a single token, because an effect line must have exactly four
            // tokens.
            String script = frameData[3];
            animation.addEffectFrame(frame, script);
        } else {
            if(!"position".equalsIgnoreCase(type) && !"rotation".equalsIgnoreCase(type)){
                throw new IOException("Unknown FRAME line format. Expected 'position', 'rotation' or 'effect'. Founded: " + type);
            }
            // For example, "5 rotation head 0 90 0" has the six tokens frame, type, bone, x, y and
            // z.
            if(frameData.length != 6) {
                throw new IOException("Invalid FRAME line format. Expected: 'frame <position/rotation> bone_name x y z'");
            }
            String boneName = frameData[2];
            double x = Double.parseDouble(frameData[3]);
            double y = Double.parseDouble(frameData[4]);
            double z = Double.parseDouble(frameData[5]);
            // Add position or rotation frames
            if ("position".equalsIgnoreCase(type)) {
                animation.addPositionFrame(frame, boneName, x, y, z);
            } else if ("rotation".equalsIgnoreCase(type)) {
                animation.addRotationFrame(frame, boneName, x, y, z);
            }
        }
    }

    /**
     * This is a prefix match tried in the enum's declaration order, so the first constant whose
     * name begins the line wins.
     */
    private ActionType getActionType(String line) throws IOException {
        for (ActionType actionType : ActionType.values()) {
            if (line.startsWith(actionType.name())) {
                return actionType;
            }
        }
        throw new IOException("Invalid action type found in the file '" + line + "'.");
    }


    /**
     * For "FRAME 10 position head 0 1 0" this returns "10 position head 0 1 0". Because callers
     * split on single spaces, a doubled space produces empty tokens that fail their length checks.
     */
    private String extractData(String line) throws IOException {
        int index = line.indexOf(' ');
        if (index == -1) {
            throw new IOException("Invalid line format: No data found after action.");
        }
        return line.substring(index + 1);  // Extract everything after the first space
    }



    /**
     * The session is started before it is returned, so the caller receives one that is already
     * running.
     */
    public AnimationSession play(Location location, ArmorStandAnimation animation, List<Player> viewers){
        AnimationSession session = new AnimationSession(plugin, location, animation, viewers);
        session.start();
        return session;
    }
}
