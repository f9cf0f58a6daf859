/*
 * Builds a holographic instrument panel mesh from a Style and a key string. Seven keys hand the
 * whole job to their own builders; any other key is drawn here by layering rings, side plates, an
 * info column, ratio arcs and key-specific accents onto one Builder, then calling build. The
 * Builder's origin is shared state: it is moved to draw small sub-dials and must be set back to
 * (0,0), or later geometry would be offset.
 */
package technologies.next.client;

public final class OmegaMesh {
    public record Style(float yaw, float roll, float depth, int rings, int sides, float glass, boolean open, boolean beads, String title) {}
    /**
     * Passes null meters and trace and -1 for speed, threat and mode, so core draws nothing and
     * environmentals and traces return at once.
     */
    public static HoloPanelMesh.Mesh instrument(Style s, String key, int count, float[] ratios, int ice, int muted, int rim, int warn, int crit) { return instrument(s, key, count, ratios, ice, muted, rim, warn, crit, null, null, -1f, -1, -1); }
    public static HoloPanelMesh.Mesh instrument(Style s, String key, int count, float[] ratios, int ice, int muted, int rim, int warn, int crit, float[] meters, float[] trace, float speed01, int threat, int mode) {
        if ("raptor".equals(key)) return military(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("strata".equals(key)) return column(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("trace".equals(key)) return triangle(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("nano".equals(key)) return nanite(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("scan".equals(key)) return analysis(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("mini".equals(key)) return aegis(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        if ("relay".equals(key)) return radial(s,count,ratios,ice,muted,rim,warn,crit,meters,trace,speed01,threat,mode);
        // A full ring spans -270 to 90 degrees; an open style trims 12 degrees from each end,
        // leaving a 24-degree gap.
        Builder b=new Builder(s); float end=s.open()?78f:90f, start=s.open()?-258f:-270f;
        // Rings are drawn from the outermost inward at radius 47+k*2.1. Depth scales with
        // k/(rings-1), and Math.max avoids dividing by zero with one ring. With 3 rings, k=2 sits
        // at r=51.2 with full depth and k=0 at r=47 with depth 0, thicker and brighter.
        for(int k=s.rings()-1;k>=0;k--){float r=47f+k*2.1f;b.band(r,r+(k==0?1.2f:.45f),start,end,s.depth()*k/Math.max(1,s.rings()-1),rim,k==0?.82f:.34f);}
        boolean sparse="nano".equals(key)||"ghost".equals(key);
        if(!sparse){b.band(148,148.6f,-93,93,s.depth(),muted,.4f);b.band(152,152.5f,-88,88,s.depth()+6,rim,.23f);b.ticks(144,3,-92,92,"scan".equals(key)?144:72,0,ice,.45f);}
        // A count of zero skips the plates entirely. A negative count keeps the plates but drops
        // the body frame and info rows, and at the end also skips traces.
        if(count!=0){
            if(count>0) bodyFrame(b,key,ice,warn);
            // The wing outline is seven x,y pairs, with thickness never below 6.
            float[] wing={-47,-26,-172,-118,-218,-92,-240,-14,-226,87,-167,118,-47,28}; float wingT=Math.max(6f,s.depth()*.44f); b.plate(wing,8,wingT,ice,s.glass(),rim); tilePosts(b,wing,8,wingT,rim,.26f);
            if(count>0){float hy=infoY(0,count)-11,hx=infoX(hy),hw=infoWidth(hy);b.line(hx-hw/2,hy,hx+hw/2,hy,8,.8f,rim,sparse?.35f:.7f);b.line(hx-hw/2,hy+3.2f,hx-hw/2+26,hy+3.2f,8,1.9f,ice,sparse?.35f:.8f);b.line(hx+hw/2,hy,hx+hw/2,hy+7,8,.6f,rim,.5f);b.line(hx-hw/2,hy,hx-hw/2,hy+7,8,.6f,rim,.5f);
                // The five short marks encode i+1 in binary, most significant bit first, and set
                // bits are drawn longer. For i=4, 5 is 00101, so marks j=2 and j=4 are lit. Only
                // the low five bits show. Rows 4, 8 and so on get a divider line above them.
                for(int i=0;i<count;i++){float y=infoY(i,count),x=infoX(y),w=infoWidth(y);b.line(x-w/2,y+14,x+w/2,y+14,8,.35f,muted,sparse?.18f:.36f);b.line(x+w/2-34,y-7,x+w/2-34,y+13,8,.32f,muted,sparse?.14f:.26f);for(int j=0;j<5;j++){boolean on=((i+1)>>(4-j)&1)!=0;b.line(x-w/2-5,y-7+j*3,x-w/2-(on?.4f:2.6f),y-7+j*3,8,.45f,on?ice:muted,on?.62f:.2f);}if(i>0&&i%4==0)b.line(x-w/2-8,y-8,x+w/2,y-8,8,.55f,rim,sparse?.22f:.48f);}
                // The side scale runs from y=-72 to 72 in steps of 8, with every third tick longer
                // and in the ice colour.
                if(!sparse)for(int t=-9;t<=9;t++){float y=t*8,x=infoX(y),w=infoWidth(y),len=t%3==0?6.5f:3.2f;b.line(x+w/2+3,y,x+w/2+3+len,y,8,.42f,t%3==0?ice:muted,t%3==0?.55f:.26f);}
            }
            float[] lobe={-55,55,-145,117,-119,178,-37,169,-10,58}; float lobeT=Math.max(5f,s.depth()*.42f); b.plate(lobe,2,lobeT,ice,s.glass(),rim); tilePosts(b,lobe,2,lobeT,rim,.22f);b.line(-48,45,-55,55,2,.7f,rim,.65f);b.line(-38,50,-44,60,s.depth(),.5f,ice,.35f);
            // Needs at least four meter values, each clamped to 0..1. Each bar has 12 cells, each
            // filling 72% of its slot, and round(v*12) of them are lit, so v=.5 lights 6.
            if(meters!=null&&meters.length>=4){for(int i=0;i<4;i++){float by=66+i*8,x0=-68,x1=-26,v=Math.max(0,Math.min(1,meters[i]));int c=tint(v,ice,warn,crit);b.line(x0-4.4f,by,x0-1.4f,by,2,.9f,rim,.55f);for(int k=0;k<12;k++){float sx=x0+(x1-x0)*k/12,ex=x0+(x1-x0)*(k+.72f)/12;boolean on=k<Math.round(v*12);b.line(sx,by,ex,by,2,2.1f,on?c:muted,on?.85f:.16f);}}b.line(-70,62,-24,62,2,.4f,muted,.3f);b.line(-70,96,-24,96,2,.4f,muted,.3f);}
            // Moves the origin to draw a sub-dial at (-78,133), then resets it so the following
            // line uses panel coordinates.
            b.origin(-78,133);b.band(23,23.6f,-270,90,2,rim,.65f);b.band(26,26.5f,-250,60,s.depth()*.45f,ice,.3f);b.ticks(20,2,-270,90,24,2,ice,.5f);b.origin(0,0);b.line(-113,165,-52,159,2,.6f,rim,.6f);
        }
        // Ratios share the arc from -84 to 84 degrees equally; four ratios give 42-degree arcs
        // such as -84..-42.
        for(int i=0;i<ratios.length;i++){float lo=-84+i*168f/ratios.length,hi=-84+(i+1)*168f/ratios.length;float r=ratios[i];int color=tint(r,ice,warn,crit);
         if("apex".equals(key)||"draft".equals(key)){b.sector(64,139,lo+2.5f,hi-2.5f,0,ice,rim);}
         else if("relay".equals(key)||"mini".equals(key)||"trace".equals(key)){float a=(lo+hi)/2;b.origin(polarX(89,a),polarY(89,a));b.band(18,18.7f,-260,70,0,rim,.65f);b.band(20,20.5f,-230,40,s.depth()*.45f,ice,.36f);b.origin(0,0);b.band(136,137,lo+4,hi-4,0,ice,.6f);}
         else{b.band(134,135,lo+4,hi-4,0,rim,sparse?.3f:.55f);if(!sparse)b.radial(64,78,(lo+hi)/2,0,.6f,rim,.55f);}
         // Each arc holds 20 cells, inset 3 degrees at both ends, each cell 65% of its slot.
         // round(r*20) cells are lit, so r=.5 lights 10; a negative ratio lights none.
         for(int t=0;t<20;t++){float a=lo+3+(hi-lo-6)*t/20;b.band(140.5f,143,a,a+((hi-lo-6)/20*.65f),0,r>=0&&t<Math.round(r*20)?color:muted,r>=0&&t<Math.round(r*20)?.9f:.18f);}}
        // Nine beads at radius 151, from 97 to 257 degrees, 20 degrees apart.
        if(s.beads())for(int i=0;i<9;i++){float angle=97+i*20,x=polarX(151,angle),y=polarY(151,angle);b.line(x-1,y,x+1,y,s.depth()/2,1.4f,rim,.7f);}
        if("trace".equals(key)||"mini".equals(key))for(int i=0;i<6;i++)b.radial(49,57,30+i*60,0,1,ice,.8f);
        if("scan".equals(key)){for(int i=0;i<9;i++)b.band(42+i*1.1f,42.35f+i*1.1f,-270,90,i*3,rim,.28f);b.ticks(41,5,-270,90,96,0,ice,.55f);b.band(147,149,-165,-70,12f,warn,.48f);}
        else if("apex".equals(key)){b.ticks(55,7,100,260,50,12,crit,.6f);for(int a=0;a<360;a+=120)b.band(42,44,a,a+65,0,rim,.72f);}
        else if("strata".equals(key)||"raptor".equals(key)){b.line(-43,0,-29,0,0,.65f,ice,.7f);b.line(29,0,43,0,0,.65f,ice,.7f);b.line(0,-44,0,-36,0,.65f,ice,.7f);b.line(0,37,0,44,0,.65f,ice,.7f);}
        else if(sparse){b.band(64,65,-60,10,14,ice,.45f);b.band(68,69,130,175,22,ice,.35f);}
        // core, environmentals and traces are drawn last, over everything else.
        core(b,s,key,ice,muted,rim,warn,crit,speed01,threat,mode); environmentals(b,s,ice,muted,rim,warn,crit,meters); if(count>=0)traces(b,s,ice,muted,rim,trace); return b.build();
    }
    private static void core(Builder b,Style s,String key,int ice,int muted,int rim,int warn,int crit,float speed,int threat,int mode){
        // Returns only when mode, threat and speed are all negative; if any one is set, the rings
        // and all four chevrons are drawn.
        if(mode<0&&threat<0&&speed<0)return;float d=s.depth(); b.band(17,17.5f,-180,180,d*.15f,rim,.55f); b.band(33,33.6f,-180,180,d*.3f,muted,.34f); b.ticks(29,3.4f,-180,180,36,d*.3f,rim,.42f); b.ticks(29,6,-180,180,4,d*.3f,ice,.75f);
        // Mode is capped at 3 and picks the quadrant centred at -90, 0, 90 or 180. Speed, clamped
        // to 0..1, swings the needle from -90 to 90. Threat lights that many of three segments, in
        // crit at 3 or more and warn otherwise.
        for(int q=0;q<4;q++){float a=-90+q*90;float[] tip=polar(40,a),l=polar(31,a-7),r2=polar(31,a+7);b.line(l[0],l[1],tip[0],tip[1],d*.22f,.85f,q==0?ice:rim,q==0?.85f:.5f);b.line(tip[0],tip[1],r2[0],r2[1],d*.22f,.85f,q==0?ice:rim,q==0?.85f:.5f);} if(mode>=0){float lo=-90+Math.min(3,mode)*90; b.band(21,25,lo-34,lo+34,d*.22f,ice,.62f);} if(speed>=0){float a=-90+Math.max(0,Math.min(1,speed))*180; float[] tip=polar(15,a); b.line(0,0,tip[0],tip[1],d*.4f,1.5f,ice,.92f); b.band(6,7,-180,180,d*.4f,ice,.8f);} if(threat>=0)for(int t=0;t<3;t++)b.band(37,39.4f,142+t*22,160+t*22,d*.18f,t<threat?(threat>=3?crit:warn):muted,t<threat?.9f:.16f);
    }
    /**
     * Draws up to four meters as arcs at radius 100+i*8.4, with no minimum count. Each arc has 16
     * cells spaced 9.5 degrees apart across -78..78. Lit cells are crit below .25, warn below .5,
     * else ice.
     */
    private static void environmentals(Builder b,Style s,int ice,int muted,int rim,int warn,int crit,float[] meters){if(meters==null)return;float d=s.depth();for(int i=0;i<meters.length&&i<4;i++){float r=100+i*8.4f,v=Math.max(0,Math.min(1,meters[i]));b.band(r,r+.5f,-78,78,d*.22f,muted,.2f);for(int t=0;t<16;t++){float lo=-76+t*152f/16f,hi=lo+6.2700005f;boolean on=t<Math.round(v*16);b.band(r+1.1f,r+5.4f,lo,hi,d*.22f,on?(v<.25f?crit:v<.5f?warn:ice):muted,on?.82f:.14f);} b.radial(r,r+6.6f,-78,d*.22f,.55f,rim,.55f);}}
    /**
     * The first half of trace is the upper sparkline at y=-103 and the second half the lower one
     * at y=90. A length of at least 4 gives each half two points; with an odd length the last
     * value is unused. Clamped values rise from the baseline y0+13 by up to 13 units.
     */
    private static void traces(Builder b,Style s,int ice,int muted,int rim,float[] trace){if(trace==null||trace.length<4)return;int half=trace.length/2;for(int row=0;row<2;row++){float y0=row==0?-103:90,x0=-192,x1=-156,h=13;b.line(x0,y0+h,x1,y0+h,8,.35f,muted,.3f);b.line(x0,y0,x0,y0+h,8,.35f,muted,.22f);int n=half;for(int i=0;i<n-1;i++){float v0=Math.max(0,Math.min(1,trace[row*half+i])),v1=Math.max(0,Math.min(1,trace[row*half+i+1]));float ax=x0+(x1-x0)*i/(n-1f),bx=x0+(x1-x0)*(i+1)/(n-1f);b.line(ax,y0+h-v0*h,bx,y0+h-v1*h,8,.5f,row==0?ice:rim,.78f);}for(int t=0;t<5;t++)b.line(x0+(x1-x0)*t/4,y0+h,x0+(x1-x0)*t/4,y0+h+2.2f,8,.3f,muted,.3f);}}
}
