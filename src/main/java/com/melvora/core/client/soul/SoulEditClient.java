/*
 * Coordinates opening, updating and closing the soul editors through a UI session, keeping all
 * state in static fields so only one request or editor exists at a time. begin records the
 * session, the screen to return to and the sequence number of a soul_edit_begin action. projection
 * matches each incoming session payload against that request or the open editor. It opens a
 * BaseSoulEditScreen or SoulEditScreen, forwards updates, or tears down. cancel and finish undo
 * everything and may restore the saved menu, and tick enforces a ten-second open timeout.
 */
package com.melvora.core.client.soul;

import com.melvora.core.client.CoreMenuScreen;
import com.melvora.core.client.TerritoryRenderer;
import com.melvora.core.client.hud.HudManager;
import com.melvora.core.client.ui.ClientUiSessions;
import com.melvora.core.client.ui.UiSessionScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class SoulEditClient {
    private static String requested;
    private static long requestedAt;
    private static long requestedSequence=-1L;
    private static UUID session;
    private static Screen menu;
    private static SoulEditScreen editor;
    private static BaseSoulEditScreen baseEditor;
    private static byte[] latest;
    private static boolean transitioning;

    private SoulEditClient(){}

    public static void begin(String soulId){
        Minecraft mc=Minecraft.m_91087_();
        // Ignored while any editor or request is open, when mc.f_91074_ or mc.f_91073_ is null, or
        // when no session is active.
        if(editor!=null||baseEditor!=null||requested!=null||mc.f_91074_==null||mc.f_91073_==null||ClientUiSessions.activeId()==null){
            return;
        }
        // A non-blank id must parse as a UUID. A null id is stored as an empty string, and
        // projection later compares the payload's soulId against that stored value.
        if(soulId!=null&&!soulId.isBlank()){
            try{
                UUID.fromString(soulId);
            }catch(RuntimeException invalid){
                return;
            }
        }
        session=ClientUiSessions.activeId();
        menu=mc.f_91080_;
        requested=soulId==null?"":soulId;
        requestedAt=System.nanoTime();
        requestedSequence=send("soul_edit_begin",requested);
    }

    static long send(String action,String payload){
        return ClientUiSessions.action(new ResourceLocation("championscore",action),payload.getBytes(StandardCharsets.UTF_8));
    }

    public static long send(ResourceLocation action,String payload){
        return ClientUiSessions.action(action,(payload==null?"":payload).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean projection(UUID id,byte[] bytes){
        if(session==null||!session.equals(id)){
            return false;
        }
        // Cloned so a caller reusing its array cannot change the stored copy that finish and
        // projectionToken read.
        latest=bytes.clone();
        try{
            JsonObject root=JsonParser.parseString(new String(bytes,StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject projection=root.has("soulEditor")&&root.get("soulEditor").isJsonObject()
                    ?root.getAsJsonObject("soulEditor"):null;
            if(projection==null||!projection.has("active")||!projection.get("active").getAsBoolean()){
                // With a request pending and no editor open, an inactive payload is taken as the
                // reply only if its ackSequence and ackAction match the begin request. Any other
                // payload returns false and leaves the request pending.
                if(editor==null&&baseEditor==null&&requested!=null
                        &&(!root.has("ackSequence")||root.get("ackSequence").getAsLong()!=requestedSequence
                        ||!"championscore:soul_edit_begin".equals(root.has("ackAction")?root.get("ackAction").getAsString():""))){
                    return false;
                }
                // Reached with no editor open after a matching reply or with no request pending:
                // the session state is dropped and nothing else is changed.
                if(editor==null&&baseEditor==null){
                    requested=null;
                    session=null;
                    menu=null;
                    latest=null;
                    return false;
                }
                if(root.has("status")&&!root.get("status").isJsonNull()){
                    String reason=root.get("status").getAsString();
                    if(!reason.isBlank()&&!reason.equalsIgnoreCase("SUCCESS")){
                        HudManager.toast(ClientUiSessions.rejection(reason));
                    }
                }
                finish(true);
                return true;
            }
            if(baseEditor!=null){
                if(!baseEditor.matches(projection)){
                    finish(true);
                    return true;
                }
                baseEditor.serverUpdate(root);
                return true;
            }
            if(editor!=null){
                // Any token or revision difference from the open model closes the editor instead
                // of updating it.
                if(!editor.model.token.equals(projection.get("token").getAsString())
                        ||editor.model.revision!=projection.get("revision").getAsLong()){
                    finish(true);
                    return true;
                }
                editor.serverUpdate(root);
                return true;
            }
            if(projection.has("baseId")&&projection.has("souls")){
                Minecraft mc=Minecraft.m_91087_();
                // A payload for a different dimension than the loaded level cancels rather than
                // opening.
                if(mc.f_91073_==null||!projection.get("dimension").getAsString().equals(mc.f_91073_.m_46472_().m_135782_().toString())){
                    cancel();
                    return true;
                }
                baseEditor=new BaseSoulEditScreen(root);
                TerritoryRenderer.editorActive(true);
                requested=null;
                // While this flag is set, preservesSession reports true for this session, covering
                // only the screen switch and camera attach.
                transitioning=true;
                try{
                    mc.m_91152_(baseEditor);
                    baseEditor.attachCamera();
                }finally{
                    transitioning=false;
                }
                return true;
            }
            // An active payload for another soul, or one arriving with no pending request, is not
            // consumed.
            if(requested==null||!requested.equals(projection.get("soulId").getAsString())){
                return false;
            }
            SoulEditModel model=new SoulEditModel(projection);
            Minecraft mc=Minecraft.m_91087_();
            if(mc.f_91073_==null||!model.dimension.equals(mc.f_91073_.m_46472_().m_135782_().toString())){
                cancel();
                return true;
            }
            editor=new SoulEditScreen(model);
            requested=null;
            transitioning=true;
            try{
                mc.m_91152_(editor);
                editor.attachCamera();
            }finally{
                transitioning=false;
            }
            return true;
        }catch(RuntimeException invalid){
            cancel();
            HudManager.toast(SoulEditScreen.text("open_failed"));
            return true;
        }
    }

    public static boolean preservesSession(UUID id){
        return transitioning&&session!=null&&session.equals(id);
    }

    static void cancel(){
        try{
            // The base editor's token comes from the last stored payload; with only a pending
            // request, the session is closed instead. If sending fails, finish still runs.
            if(baseEditor!=null&&ClientUiSessions.activeId()!=null){
                send("soul_edit_cancel",projectionToken());
            }else if(editor!=null&&ClientUiSessions.activeId()!=null){
                send("soul_edit_cancel",editor.model.token);
            }else if(requested!=null){
                ClientUiSessions.closeFromClient();
            }
        }catch(RuntimeException ignored){
            // a failed cancel request still tears the editor down locally
        }finally{
            finish(true);
        }
    }

    static void finish(boolean restoreMenu){
        Minecraft mc=Minecraft.m_91087_();
        SoulEditScreen previous=editor;
        BaseSoulEditScreen base=baseEditor;
        Screen back=menu;
        byte[] payload=latest;
        // Computed before cleanup, since the editor and session state are reset below.
        boolean sameSession=session!=null&&session.equals(ClientUiSessions.activeId());
        transitioning=true;
        try{
            // The nested finally makes the base editor's cleanup run even if the single-soul
            // editor's cleanup throws.
            try{
                if(previous!=null){previous.cleanup();}
            }finally{
                if(base!=null){base.cleanup();}
            }
            editor=null;baseEditor=null;requested=null;
            // The screen is replaced only while an editor is still showing. With no editor open,
            // both captured references are null, so this also holds when no screen is displayed.
            if(mc.f_91080_==previous||mc.f_91080_==base){
                if(restoreMenu&&sameSession&&mc.f_91074_!=null&&mc.f_91073_!=null
                        &&back instanceof UiSessionScreen screen){
                    // A CoreMenuScreen is rebuilt from the latest payload. Other session screens
                    // get that payload, or keep their own when none arrived.
                    if(back instanceof CoreMenuScreen coreMenu){
                        mc.m_91152_(coreMenu.restoredAfterEditor(payload));
                    }else{
                        screen.sessionPayload(payload==null?screen.sessionPayload():payload);
                        mc.m_91152_(back);
                    }
                }else{
                    mc.m_91152_(null);
                }
            }
        }finally{
            TerritoryRenderer.editorActive(false);
            transitioning=false;
            // The sequence goes back to -1 so a late acknowledgement cannot match a finished
            // request.
            session=null;menu=null;latest=null;requestedSequence=-1;
        }
    }

    public static void clearLocal(){
        finish(false);
    }

    static void tick(){
        // Ten seconds, measured in nanoseconds from begin.
        if(requested!=null&&System.nanoTime()-requestedAt>10_000_000_000L){
            ClientUiSessions.closeFromClient();
            HudManager.toast(SoulEditScreen.text("open_timeout"));
        }
        if(editor!=null&&!editor.validateLifecycle()){
            cancel();
        }
        if(baseEditor!=null&&!baseEditor.validateLifecycle()){
            cancel();
        }
    }

    static SoulEditScreen editor(){return editor;}
    static BaseSoulEditScreen baseEditor(){return baseEditor;}

    /**
     * Yields an empty string rather than throwing when no payload is stored or it lacks the token,
     * so cancel can still send.
     */
    private static String projectionToken(){
        try{
            return JsonParser.parseString(new String(latest,StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("soulEditor").get("token").getAsString();
        }catch(RuntimeException e){
            return "";
        }
    }

    public static boolean onRelativeMouse(double dx,double dy){
        // The base editor takes precedence; with neither editor open the movement is not consumed.
        if(baseEditor!=null){
            return baseEditor.relativeMouse(dx,dy);
        }
        return editor!=null&&editor.relativeMouse(dx,dy);
    }

    public static boolean hidesLiveEntity(Entity entity){
        return baseEditor!=null&&baseEditor.hidesLiveEntity(entity);
    }

    public static boolean hidesFirstPersonHands(){
        Minecraft mc=Minecraft.m_91087_();
        // True only while an editor is the current screen and both mc.f_91073_ and mc.f_91074_ are
        // present.
        return mc.f_91073_!=null&&mc.f_91074_!=null
                &&((baseEditor!=null&&mc.f_91080_==baseEditor)||(editor!=null&&mc.f_91080_==editor));
    }
}
