/*
 * Static helpers that build pause-menu packets and send them through NetworkHandler. They drop bad
 * input silently instead of throwing. An entry id must be 1 to 64 chars, and a model needs a
 * non-null player and JSON of at most 256*1024 chars.
 */
package com.melvora.core.network;

import net.minecraft.server.level.ServerPlayer;

public final class PauseMenuNetwork {private PauseMenuNetwork() {}public static void open(){NetworkHandler.sendToServer(new PauseMenuPackets.PauseMenuOpenC2S());}public static void action(String entry){if(entry==null||entry.isEmpty()||entry.length()>64)return;NetworkHandler.sendToServer(new PauseMenuPackets.PauseMenuActionC2S(entry));}public static void send(ServerPlayer player,String json){if(player!=null&&json!=null&&json.length()<=256*1024)NetworkHandler.sendTo(player,new PauseMenuPackets.PauseMenuModelS2C(json));}}
