/*
 * Builds the tutorial screen as a declarative UI document and checks intents sent back from it.
 * model turns a definition and a player's progress into a JSON tree of steps, objectives and
 * actions, and document wraps that tree under ACTION. revision hashes both inputs, and validate
 * refuses any intent whose revision differs, so intents are accepted only against the state the
 * screen was built from.
 */
package com.melvora.core.server.tutorial;

import com.melvora.core.api.portal.PortalDemos;
import com.melvora.core.api.ui.DeclarativeUiDocument;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class TutorialScreen
{
    public static final ResourceLocation ACTION = new ResourceLocation("championscore", "tutorial_screen");
    private TutorialScreen() {}
    public static String document(TutorialDefinition d, TutorialProgress p, int objectivePage)
    {
        // The result is parsed with ACTION as the only allowed action and then serialized again,
        // so the returned string is the parser's output, not the raw string.
        String json = PortalDemos.o("version",2,"root",PortalDemos.o("id","tutorial","type","tutorial_journey","action",ACTION.toString(),"model",model(d,p))).toString();
        return DeclarativeUiDocument.parse(json, Set.of(ACTION)).json();
    }
    public static JsonObject model(TutorialDefinition d, TutorialProgress p)
    {
        JsonArray steps = new JsonArray(); TutorialDefinition.Step current=p.current(d);
        for(TutorialDefinition.Step s:d.steps())
        {
            // Once the tutorial is finished and at least one step was completed, steps never
            // completed are left out. If none were completed, every step stays.
            if(p.finished()&&!p.completed(s.id())&&p.completedCount(d)>0) continue;
            boolean active=s==current; JsonArray objectives=new JsonArray(); JsonArray actions=new JsonArray();
            for(TutorialDefinition.Objective o:s.objectives()) objectives.add(PortalDemos.o("id",o.id(),"label",o.label(),"done",p.done(s.id(),o.id())));
            // Only the current step lists actions, which matches validate accepting guide ids only
            // from the current step.
            if(active) for(TutorialDefinition.Action a:s.actions()) actions.add(PortalDemos.o("id",a.id(),"label",a.label(),"clientAction",a.clientAction()));
            // Completion is checked first, so a step that is both current and completed reports
            // "done".
            steps.add(PortalDemos.o("id",s.id(),"title",s.title(),"description",s.description(),"icon",s.icon(),"status",p.completed(s.id())?"done":active?"active":"locked","objectives",objectives,"actions",actions));
        }
        return PortalDemos.o("id",d.id(),"revision",revision(d,p),"title",d.title(),"finishText",d.finishText(),"finished",p.finished(),"skipped",p.skipped(),
                "steps",steps,"translations",new Gson().toJsonTree(d.media().translations()));
    }
    public static String revision(TutorialDefinition d, TutorialProgress p)
    {
        // The same definition text and progress JSON always give the same name-based UUID, and a
        // change in either gives a new one.
        return UUID.nameUUIDFromBytes((d.toString()+p.json().toString()).getBytes(StandardCharsets.UTF_8)).toString();
    }
    public record Intent(String operation,String value) {}
    public static Intent validate(TutorialDefinition d,TutorialProgress p,byte[] payload)
    {
        // Oversized payloads are refused before parsing, and a non-object body makes
        // getAsJsonObject throw.
        if(payload==null||payload.length>1024) throw new IllegalArgumentException("Invalid tutorial intent");
        JsonObject json=JsonParser.parseString(new String(payload,StandardCharsets.UTF_8)).getAsJsonObject();
        if(!json.has("revision")||!json.has("operation")||!json.has("value")) throw new IllegalArgumentException("Invalid tutorial intent");
        if(!revision(d,p).equals(json.get("revision").getAsString())) throw new IllegalArgumentException("Stale tutorial");
        // A non-numeric page value makes Integer.parseInt throw NumberFormatException, which is
        // itself an IllegalArgumentException.
        String op=json.get("operation").getAsString(), value=json.get("value").getAsString(); TutorialDefinition.Step step=p.current(d);
        // Pages hold three objectives each: with 7 objectives, (7-1)/3 = 2, so pages 0 to 2 are
        // valid; with no objectives only page 0 is. "roadmap", "close", "skip" and "resume" must
        // carry an empty value.
        switch(op){case "page" -> { int page=Integer.parseInt(value); if(step==null||page<0||page>(step.objectives().size()-1)/3) throw new IllegalArgumentException("Invalid page"); } case "guide" -> { if(step==null||step.actions().stream().noneMatch(a->a.id().equals(value))) throw new IllegalArgumentException("Unknown guide"); } case "roadmap","close","skip","resume" -> { if(!value.isEmpty()) throw new IllegalArgumentException("Unexpected value"); } default -> throw new IllegalArgumentException("Unknown tutorial action");}
        return new Intent(op,value);
    }
}
