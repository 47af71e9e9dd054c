/*
 * Draws the editor's flat UI pieces. plate fills a rectangle with two cut corners, and panel and
 * button build on it. Buttons repaint their face and underline from their own state and a
 * selection supplier each frame.
 */
package com.melvora.core.client.soul;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class BaseEditorUi {
    static final int TEXT=0xFFE4EDF3,MUTED=0xFF8C9DAC,ACCENT=0xFF94CFE2,PANEL=0xED101B27,WARN=0xFFF3C477;

    private BaseEditorUi(){}

    static void plate(GuiGraphics g,int x,int y,int w,int h,int c){
        if(w<=0||h<=0){
            return;
        }
        // The cut is at most 4 pixels and at most half the shorter side, so the top and bottom
        // strips never overlap. For w=20, h=10, clip=4: the first top row starts 4 columns in and
        // the last bottom row ends at x+16. A side of 1 gives clip=0, so only the middle band is
        // drawn.
        int clip=Math.min(4,Math.min(w,h)/2);
        g.m_280509_(x,y+clip,x+w,y+h-clip,c);
        for(int i=0;i<clip;i++){
            g.m_280509_(x+clip-i,y+i,x+w,y+i+1,c);
            g.m_280509_(x,y+h-i-1,x+w-clip+i,y+h-i,c);
        }
    }

    static void panel(GuiGraphics g,int x,int y,int w,int h){
        plate(g,x,y,w,h,PANEL);
        // Accent strip from x+6 to x+min(w-4,32). w=100 ends at x+32 and w=20 at x+16; below w=10
        // it has zero width.
        g.m_280509_(x+6,y,x+Math.max(6,Math.min(w-4,32)),y+1,ACCENT);
    }

    static void text(GuiGraphics g,Font f,String s,int x,int y,int width,int color){
        if(width>0){
            g.m_280056_(f,f.m_92834_(s,width),x,y,color,false);
        }
    }

    static Button button(int x,int y,int width,Component label,Runnable action,BooleanSupplier selected){
        Button b=new Button(x,y,width,20,label,button->action.run(),supplier->supplier.get()){
            @Override
            protected void m_87963_(GuiGraphics g,int mx,int my,float partial){
                // The supplier is read on every repaint, so a selection change shows without
                // rebuilding the button. When f_93623_ is false the face is the dim one, whatever
                // the hover state.
                boolean active=selected.getAsBoolean();
                int face=!f_93623_?0xB0131F2A:(m_198029_()?0xF02B4253:(active?0xF0274051:0xE5192937));
                plate(g,m_252754_(),m_252907_(),m_5711_(),m_93694_(),face);
                if(active||m_198029_()){
                    g.m_280509_(m_252754_()+4,m_252907_()+m_93694_()-2,m_252754_()+m_5711_()-6,m_252907_()+m_93694_()-1,f_93623_?ACCENT:MUTED);
                }
                Font f=Minecraft.m_91087_().f_91062_;
                m_280372_(g,f,4,f_93623_?TEXT:MUTED);
            }
        };
        b.m_257544_(Tooltip.m_257550_(label));
        return b;
    }
}
