/*
 * Mod entry point: on construction it registers the common config spec from ModConfigValues, whose
 * handler later fills that class's static fields, and it logs one startup line.
 */
package com.lorrilor.efnyamatopatch;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(EFStaminaIntegrationsMod.MODID)
public class EFStaminaIntegrationsMod {

    public static final String MODID = "efnyamatopatch";
    static final Logger LOGGER = LogUtils.getLogger();

    public EFStaminaIntegrationsMod(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, ModConfigValues.SPEC);
        LOGGER.info("[EFN_YAMATO_PATCH] Mod loaded. Nightfall arts stamina integration active.");
    }

}
