package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.color;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.ParticleData;

import java.awt.Color;

import lombok.Getter;

/**
 * Colour of a note particle, given as its note from 0 to 24; the client picks the colour from the
 * note.
 */
@Getter
public class NoteColor extends ParticleData {
    private final int note;

    public NoteColor(Particle effect, int note) {
        super(effect);
        this.note = note;
    }

    /**
     * The note whose colour comes nearest to the given one. Each note's colour runs the three
     * channels along sine waves a third of a turn apart, as the client draws it.
     */
    public static int calculateNote(Color color) {
        int nearest = 0;
        double nearestDistance = Double.MAX_VALUE;
        for (int note = 0; note <= 24; note++) {
            double turn = note / 24.0;
            double red = channel(turn) - color.getRed();
            double green = channel(turn + 1 / 3.0) - color.getGreen();
            double blue = channel(turn + 2 / 3.0) - color.getBlue();
            double distance = red * red + green * green + blue * blue;
            if (distance < nearestDistance) {
                nearest = note;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static double channel(double turn) {
        return Math.max(0, Math.sin(turn * 2 * Math.PI) * 0.65 + 0.35) * 255;
    }
}
