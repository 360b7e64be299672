/*
 * Declares the mod entry class under its mod id and holds one shared logger; the class has no
 * methods.
 */
package com.lorrilor.efnyamatopatch;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(EFStaminaIntegrationsMod.MOD_ID)
public class EFStaminaIntegrationsMod {
    public static final String MOD_ID = "efnyamatopatch";
    public static final Logger LOGGER = LogUtils.getLogger();
}
