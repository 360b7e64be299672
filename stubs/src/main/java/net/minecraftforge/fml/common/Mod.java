// Stand-in for Forge's @Mod: marks a mod's main class, and with @EventBusSubscriber the classes
// whose static @SubscribeEvent methods the loader registers on a bus.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        String modid();

        Bus bus() default Bus.FORGE;

        enum Bus {
            /**
             * The game's bus: ticks, players, hits, sounds.
             */
            FORGE,
            /**
             * The mod's own bus: loading events such as ModConfigEvent.
             */
            MOD
        }
    }
}
