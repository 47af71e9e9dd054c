/*
 * Builds a preview portal model as JSON for a given kind, with the seller, tier and price filters
 * turned off and a subtitle chosen by kind.
 */
package com.melvora.core.api.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class ServicePortalDemos{
 private ServicePortalDemos(){} public static JsonObject model(String kind){var m=PortalDemos.o("version",1,"kind",kind,"revision","service-preview","title","@"+kind,"subtitle",kind.equals("masters")?"@masters_subtitle":"@backpack_capacity|896|2304");var entries=new JsonArray();var categories=new JsonArray();m.add("filters",PortalDemos.o("seller",false,"tier",false,"price",false));
  // The masters kind gets six entries, each using its lowercased name as both id and icon suffix
  // and each with one summon action. Any other kind gets two categories and 38 stack entries: the
  // first 30 are stored and the last 8 are in the inventory.
  if(kind.equals("masters"))for(String n:new String[]{"Roshi","Karin","Goku","Piccolo","Vegeta","Whis"}){var e=PortalDemos.o("id",n.toLowerCase(),"title",n,"icon","dragonminez:master_"+n.toLowerCase(),"subtitle","@masters_duration|3600","description","@masters_description","badge","@masters_cost|100|Essences");e.add("actions",PortalDemos.array(PortalDemos.o("id","summon","label","@masters_summon","confirmation","@masters_cost|100|Essences")));entries.add(e);} else {categories.add(PortalDemos.o("id","stored","title","@backpack_stored"));categories.add(PortalDemos.o("id","inventory","title","@backpack_inventory"));for(int i=0;i<38;i++){var e=PortalDemos.o("id","stack-"+i,"category",i<30?"stored":"inventory","title","Capsule "+(i+1),"icon","minecraft:textures/item/ender_pearl.png","description","@backpack_description","badge","×64");e.add("actions",PortalDemos.array(PortalDemos.o("id","withdraw","label","@backpack_withdraw","confirmation","@confirm")));entries.add(e);}}
  m.add("categories",categories);m.add("entries",entries);return m;}}
