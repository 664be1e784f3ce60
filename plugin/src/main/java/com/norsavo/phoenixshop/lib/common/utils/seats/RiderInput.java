package com.norsavo.phoenixshop.lib.common.utils.seats;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Tracks the keys a player is pressing while steering a vehicle or
 * projectile.
 *
 * <p>Where the player exposes {@code getCurrentInput()}, the states are polled
 * from it; otherwise they are read from the steering packet on the player's
 * network channel.
 *
 * <p>{@link #start} attaches a channel reader, so keep it to players that are
 * riding a seat, and stop it once they dismount.
 */
public final class RiderInput {

    static final String HANDLER = "phoenix_rider_input";
    static final String PACKET_HANDLER = "packet_handler";
    static final String[] PACKET_CLASSES = {
            "net.minecraft.network.protocol.game.ServerboundPlayerInputPacket",
            "net.minecraft.network.protocol.game.PacketPlayInSteerVehicle"
    };

    /**
     * Resolved lazily once per JVM under the class lock and shared by every tracker.
     */
    private static Source defaultSource;

    private final Player player;
    private final Logger logger;
    private final Source source;

    private Channel channel;

    private volatile float strafe;
    private volatile float ahead;
    private volatile boolean jumping;
    private volatile boolean sneaking;
    private boolean sprinting;

    /**
     * Creates a tracker for the player, logging to the given logger.
     *
     * @param player player whose keys are read
     * @param logger logger used when the player's channel cannot be reached
     */
    public RiderInput(Player player, Logger logger) {
        this(player, logger, source());
    }

    RiderInput(Player player, Logger logger, Source source) {
        this.player = player;
        this.logger = logger;
        this.source = source;
    }

    /**
     * Checks whether the movement keys are polled from the player's current
     * input rather than read from packets.
     *
     * @return true if the movement keys are polled
     */
    public static boolean isPolled() {
        return source().isPolled();
    }

    /**
     * Checks whether the player's abstract movement keys are readable by any means
     * on the current version: polled from {@code Player#getCurrentInput()} on
     * recent versions, or from the movement packet on older versions.
     *
     * @return true if the movement keys can be read
     */
    public static boolean isSupported() {
        return source().isSupported();
    }

    private static synchronized Source source() {
        if (defaultSource == null) {
            defaultSource = Source.resolve(Player.class, PACKET_CLASSES);
        }

        return defaultSource;
    }

    /**
     * Starts listening to the player's key presses.
     */
    public void start() {
        // Nothing to attach when keys are polled or no known packet class matched, so isKnown()
        // stays false for packet mode.
        if (source.isPolled() || source.packetClass == null) {
            return;
        }

        try {
            channel = channelOf(player);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            logger.log(Level.WARNING, "Could not listen to the riding keys of " + player.getUniqueId(), ex);
            return;
        }
        if (channel == null) {
            return;
        }

        Channel target = channel;
        // Pipeline changes run on the channel's event loop; any earlier reader is removed first so
        // a repeated start never adds a duplicate handler name.
        target.eventLoop().execute(() -> {
            if (target.pipeline().get(HANDLER) != null) {
                target.pipeline().remove(HANDLER);
            }
            // The reader goes just before the server's packet handler, so it sees each decoded
            // packet before the game does; if that handler is absent nothing is attached.
            if (target.pipeline().get(PACKET_HANDLER) != null) {
                target.pipeline().addBefore(PACKET_HANDLER, HANDLER, new Reader());
            }
        });
    }

    /**
     * Stops listening and detaches the channel reader.
     */
    public void stop() {
        Channel target = channel;
        // Cleared before scheduling removal so isKnown() turns false at once and a second stop()
        // is a no-op.
        channel = null;
        if (target == null) {
            return;
        }

        target.eventLoop().execute(() -> {
            if (target.pipeline().get(HANDLER) != null) {
                target.pipeline().remove(HANDLER);
            }
        });
    }

    /**
     * Reads the player's current input when the keys are polled.
     */
    public void poll() {
        if (!source.isPolled()) {
            return;
        }

        try {
            // Each call re-reads the current input, so values are only as fresh as the last poll;
            // with a failure, movement resets to 0 but jump, sneak and sprint keep their last
            // values.
            Object input = source.currentInput.invoke(player);
            boolean f = (boolean) source.forward.invoke(input);
            boolean b = (boolean) source.backward.invoke(input);
            boolean l = (boolean) source.left.invoke(input);
            boolean r = (boolean) source.right.invoke(input);
            // Opposite keys cancel: forward and backward both pressed gives 1 - 1 = 0.
            this.ahead = (f ? 1.0F : 0.0F) - (b ? 1.0F : 0.0F);
            // Left is positive: left only gives 1 - 0 = 1, right only gives 0 - 1 = -1.
            this.strafe = (l ? 1.0F : 0.0F) - (r ? 1.0F : 0.0F);
            this.jumping = (boolean) source.jump.invoke(input);
            this.sneaking = (boolean) source.sneak.invoke(input);
            this.sprinting = (boolean) source.sprint.invoke(input);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            this.ahead = 0;
            this.strafe = 0;
        }
    }

    /**
     * Checks whether the movement keys of this player can be determined, either
     * by polling or through an attached channel reader.
     *
     * @return true if the rider's input is available
     */
    public boolean isKnown() {
        return source.isPolled() || channel != null;
    }

    /**
     * Gets how far the player is steering forwards (positive) or backwards
     * (negative).
     *
     * <p>On versions that only expose booleans, it is either 1, -1 or 0. A player
     * pressing forward and backward at the same time is reported as pressing
     * neither.
     *
     * @return forward/backward input in the range [-1, 1]
     */
    public float getAhead() {
        return ahead;
    }

    /**
     * Gets how far the player is steering to the left (positive) or to the right
     * (negative).
     *
     * <p>See {@link #getAhead()} for the value ranges.
     *
     * @return strafing input in the range [-1, 1]
     */
    public float getStrafe() {
        return strafe;
    }

    /**
     * Checks whether the player is pressing the forward key.
     *
     * @return true if forward is pressed
     */
    public boolean isForward() {
        return ahead > 0;
    }

    /**
     * Checks whether the player is pressing the backwards key.
     *
     * @return true if backward is pressed
     */
    public boolean isBackward() {
        return ahead < 0;
    }

    /**
     * Checks whether the player is pressing the left key.
     *
     * @return true if left is pressed
     */
    public boolean isLeft() {
        return strafe > 0;
    }

    /**
     * Checks whether the player is pressing the right key.
     *
     * @return true if right is pressed
     */
    public boolean isRight() {
        return strafe < 0;
    }

    /**
     * Checks whether the player is holding the jump key.
     *
     * <p>Always false when the keys cannot be read.
     *
     * @return true if jump is held
     */
    public boolean isJumping() {
        return jumping;
    }

    /**
     * Checks whether the player is holding the sneak key.
     *
     * <p>Always false when the keys cannot be read.
     *
     * @return true if sneak is held
     */
    public boolean isSneaking() {
        return sneaking;
    }

    /**
     * Checks whether the player is sprinting. On the channel-based versions
     * sprinting follows the player's own state.
     *
     * @return true if the player is sprinting
     */
    public boolean isSprinting() {
        return sprinting || player.isSprinting();
    }

    /**
     * Called from the network thread, hence the volatile fields read by the getters.
     */
    void read(Object message) {
        // Exact class match only; subclasses and other packets are ignored.
        if (message == null || message.getClass() != source.packetClass) {
            return;
        }

        try {
            // Relies on declared field order: first float is strafe, second is forward, first
            // boolean jump, second sneak.
            this.strafe = source.floats[0].getFloat(message);
            this.ahead = source.floats[1].getFloat(message);
            this.jumping = source.booleans[0].getBoolean(message);
            this.sneaking = source.booleans[1].getBoolean(message);
        } catch (IllegalAccessException | RuntimeException ignored) {
            // On a failed read only forward movement is reset; other values keep their last state.
            this.ahead = 0;
        }
    }

    ChannelInboundHandlerAdapter reader() {
        return new Reader();
    }

    private static Channel channelOf(Player player) throws ReflectiveOperationException {
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        Object listener = fieldNamed(handle, "ServerGamePacketListenerImpl", "PlayerConnection");
        Object connection = listener == null ? null : fieldNamed(listener, ".Connection", "NetworkManager");

        if (connection == null) {
            return null;
        }

        // Walks superclasses because the channel field may be declared on a parent of the
        // connection class; the first Channel-typed field found is used.
        for (Class<?> type = connection.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return (Channel) field.get(connection);
                }
            }
        }

        return null;
    }

    /**
     * Returns the first non-static field, searching the class then its parents, whose type name
     * ends with any suffix; null when none match.
     */
    private static Object fieldNamed(Object owner, String... suffixes) throws IllegalAccessException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                String name = field.getType().getName();
                for (String suffix : suffixes) {
                    if (name.endsWith(suffix)) {
                        field.setAccessible(true);
                        return field.get(owner);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Whether and how this version can read the player's input, resolved once and
     * shared by every tracker.
     */
    static final class Source {

        private Method currentInput;
        private Method forward;
        private Method backward;
        private Method left;
        private Method right;
        private Method jump;
        private Method sneak;
        private Method sprint;

        private Class<?> packetClass;
        private Field[] floats;
        private Field[] booleans;

        private Source() {
        }

        static Source resolve(Class<?> riderType, String... packetClasses) {
            Source source = new Source();

            try {
                // Polling needs every accessor; if any is missing the packet path is tried
                // instead.
                source.currentInput = riderType.getMethod("getCurrentInput");
                Class<?> input = source.currentInput.getReturnType();
                source.forward = input.getMethod("isForward");
                source.backward = input.getMethod("isBackward");
                source.left = input.getMethod("isLeft");
                source.right = input.getMethod("isRight");
                source.jump = input.getMethod("isJump");
                source.sneak = input.getMethod("isSneak");
                source.sprint = input.getMethod("isSprint");
                return source;
            } catch (NoSuchMethodException | RuntimeException | LinkageError ex) {
                source.currentInput = null;
            }

            // Names are tried in order; the first class with exactly two instance floats and two
            // instance booleans is taken.
            for (String name : packetClasses) {
                try {
                    Class<?> type = Class.forName(name);
                    List<Field> floatFields = new ArrayList<>();
                    List<Field> booleanFields = new ArrayList<>();
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())) {
                            continue;
                        }

                        if (field.getType() == float.class) {
                            field.setAccessible(true);
                            floatFields.add(field);
                        } else if (field.getType() == boolean.class) {
                            field.setAccessible(true);
                            booleanFields.add(field);
                        }
                    }

                    // Any other field count means the layout read() depends on does not hold, so
                    // this class is skipped.
                    if (floatFields.size() != 2 || booleanFields.size() != 2) {
                        continue;
                    }

                    source.packetClass = type;
                    source.floats = floatFields.toArray(new Field[0]);
                    source.booleans = booleanFields.toArray(new Field[0]);
                    return source;
                } catch (ClassNotFoundException | RuntimeException | LinkageError ignored) {
                    source.packetClass = null;
                }
            }

            // Reaching here with nothing matched leaves both modes off, so isSupported() returns
            // false.
            return source;
        }

        boolean isPolled() {
            return currentInput != null;
        }

        boolean isSupported() {
            return currentInput != null || packetClass != null;
        }
    }

    private final class Reader extends ChannelInboundHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext context, Object message) throws Exception {
            RiderInput.this.read(message);
            // The packet is always passed on unchanged so the game still handles it.
            super.channelRead(context, message);
        }
    }
}
