// Stand-in for authlib, written from this project's calls.
package com.mojang.authlib;

public class GameProfile {}
