/*
 * Draws a donut-style pie chart of ChartItem values and reports touches on its slices and its
 * centre to a PieChartItemClickListener. setChartItems stores the list and its value total. onDraw
 * then drops zero-value items, works out each slice's percentage and angles, and paints the
 * slices, their percentage labels, a hole in the background colour and the name and count set by
 * setNameAndCount. onSizeChanged must run before drawing or touching, because it sets the view
 * size, the label radius and the static font sizes that both paths read. onTouchEvent converts a
 * touch into a clockwise angle from the positive x axis, which is the convention drawArc uses, and
 * matches it against the angles stored by the last onDraw.
 */
package com.dalviria.apex.kpi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

/**
 * 饼图
 */
public class PieChartView extends View {
    /**
     * Pi and pi/2, used for degree–radian conversion and for choosing the quadrant in
     * onTouchEvent.
     */
    private static double M_PI = 3.14159265358979323846;
    private static double M_PI_2	=1.57079632679489661923;	//pi/2

    /**
     * Holds the same list object passed to setChartItems, so removing zero-value items in onDraw
     * also changes the caller's list.
     */
    private ArrayList<ChartItem> chartItems;
    private PieChartItemClickListener mPieChartItemClickListener;

    /**
     * 饼图实际的半径
     */
    private float mRadius;
    private int mWidth;
    private int mHeight;
    private Paint mBrush;
    /**
     * Sum of all item values, computed only in setChartItems; zero makes onDraw paint nothing but
     * the background.
     */
    private float total;
    /**
     * 选中的项
     */
    private ChartItem mSelectedItem;
    /**
     * Pixels a selected slice grows per unit of progress, so with progress 0.5 it is drawn 5 px
     * wider; static, so shared by every instance.
     */
    private static float detal=10;
    /**
     * Scales the selected slice's extra radius; it starts at 0, so selection is not visible until
     * a caller raises it.
     */
    public float progress =0;
    private int mCount;
    private String mName;
    /**
     * 名称字体大小
     */
    private static float nameFontSize=50;
    /**
     * 项文字的大小
     */
    private static float titleFontSize=40;
    /**
     * Slices whose sweep in degrees is below this get no percentage label.
     */
    public float minTitleAngle=0.0f;
    /**
     * Both shorter constructors chain into the three-argument one so setup happens in one place.
     */
    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The white ColorDrawable background set here is read back by onDraw to paint the centre hole.
     */
    public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        total=0.0f;
        chartItems=new ArrayList<ChartItem>();
        mBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        setBackgroundColor(Color.WHITE);
        mBrush.setAntiAlias(true);
        mBrush.setDither(true);
        mBrush.setStyle(Paint.Style.FILL);
    }

    /**
     * One slice: caller-set value, colours and titles, plus angles, percentage and label geometry
     * that onDraw writes on every pass.
     */
    public static class ChartItem implements Serializable, Parcelable {
        public boolean display;
        public int color;
        public float value;
        public String shortTitle;
        public String title;
        public int titleColor;
        /**
         * Filled by measure(); only its height is kept, which onDraw uses to centre the label
         * vertically.
         */
        private Size titleSize;
        // PointF is not Serializable; onDraw sets the position again before drawing the label.
        private transient PointF titlePosition;

        /**
         * 角度
         */
        private float angle;
        /**
         * 开始角度
         */
        private float startAngle;
        /**
         * Start, sweep and end in degrees, clockwise from the positive x axis; onTouchEvent
         * compares touch angles against start and end.
         */
        private float endAngle;
        private boolean select;
        //占饼图的比例
        private float percentage;

        /**
         * Value divided by the view's total, written by onDraw, so it is 0 until the item has been
         * drawn once.
         */
        public float getPercentage() {
            return percentage;
        }

        public void setPercentage(float percentage) {
            this.percentage = percentage;
        }

        public ChartItem() {
            display=true;
            color=Color.WHITE;
            titleColor=Color.WHITE;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the read order in ChartItem(Parcel); titleSize is not
         * written and is rebuilt by measure() on the next draw.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(shortTitle);
            dest.writeByte(display ? (byte) 1 : (byte) 0);
            dest.writeInt(color);
            dest.writeFloat(value);
            dest.writeString(title);
            dest.writeInt(titleColor);
            dest.writeFloat(startAngle);
            dest.writeFloat(angle);
            dest.writeFloat(endAngle);
            dest.writeByte(select ? (byte) 1 : (byte) 0);
            dest.writeParcelable(titlePosition, flags);
            dest.writeFloat(percentage);
        }

        /**
         * Sets the same defaults as the public constructor, then overwrites each field in the
         * order writeToParcel wrote them.
         */
        protected ChartItem(Parcel in) {
            display=true;
            color=Color.WHITE;
            titleColor=Color.WHITE;
            shortTitle = in.readString();
            display = in.readByte() != 0;
            color = in.readInt();
            value = in.readFloat();
            title = in.readString();
            titleColor = in.readInt();
            startAngle = in.readFloat();
            angle = in.readFloat();
            endAngle = in.readFloat();
            select = in.readByte() != 0;
            titlePosition = in.readParcelable(PointF.class.getClassLoader());
            percentage=in.readFloat();
        }

        /**
         * Percentage as text with two decimals, e.g. 0.755 gives "75.50%".
         */
        private String getMessage(){
            return String.format("%.2f%%", this.percentage*100);
        }

        /**
         * Measures the label text at the current static titleFontSize and caches its bounds in
         * titleSize.
         */
        private Size measure(){
            Paint paint=new Paint();
            if(this.titleColor==-1){
                this.titleColor=Color.WHITE;
            }
            paint.setColor(this.titleColor);
            paint.setTextSize(titleFontSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect r=new Rect();
            String message=this.getMessage();
            paint.getTextBounds(message, 0, message.length(), r);
            int width=r.width();
            int height=r.height();
            this.titleSize=new Size(width, height);
            return this.titleSize;
        }

        public static final Parcelable.Creator<ChartItem> CREATOR = new Parcelable.Creator<ChartItem>() {
            @Override
            public ChartItem createFromParcel(Parcel source) {
                return new ChartItem(source);
            }

            @Override
            public ChartItem[] newArray(int size) {
                return new ChartItem[size];
            }
        };
    }
    /**
     * Text bounds holder; the width argument is accepted but not stored.
     */
    private static class Size implements Serializable{
        int mHeight;

        public Size(int width, int height) {
            mHeight = height;
        }
    }

    /**
     * onTouchEvent calls pieChartDidBeginClicked on ACTION_DOWN inside the pie or hole,
     * pieChartClickedTitle for each DOWN or MOVE in the hole, pieChartItemClicked with a newly hit
     * slice, and on UP or CANCEL pieChartDidEndClicked followed by pieChartItemClicked with null.
     */
    public interface PieChartItemClickListener{
        void pieChartDidBeginClicked();
        void pieChartDidEndClicked();
        void pieChartClickedTitle();
        void pieChartItemClicked(PieChartView pieChartView,ChartItem pieChartItem);
    }

    /**
     * Drawn slice radius: 90% of half the shorter side, e.g. 400x300 px gives 135 px.
     */
    private float radius(){
        return Math.min(mWidth, mHeight) * 0.5f*0.9f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Avoids dividing by a zero total and leaves only the background.
        if(total==0){
            super.onDraw(canvas);
            return;
        }
        //修改项的属性显示，删除百分比为0的项目
        ArrayList<ChartItem> zero=new ArrayList<>();
        // Zero-value items are collected first and removed afterwards, so the list is not changed
        // while it is being indexed.
        for(int i=0;i<this.chartItems.size();i++){
            ChartItem item = this.chartItems.get(i);
            if(item.value==0){
                zero.add(item);
            }
        }
        if(zero.size()>0){
            for(int i=0;i<zero.size();i++){
                ChartItem item=zero.get(i);
                this.chartItems.remove(item);
            }
        }

        // A one-degree gap separates slices, and precedes the first slice, unless there is only
        // one. Example: values 30 and 10 give 358 degrees to share; slice one spans 1 to 269.5 and
        // slice two spans 270.5 to 360.
        float gap=(this.chartItems.size()==1)?0.0f:1.0f;
        float total=360.0f-this.chartItems.size()*gap;
        float start = gap;
        for(int i=0;i<this.chartItems.size();i++){
            ChartItem item = this.chartItems.get(i);
            item.percentage=(this.total>0)?item.value/this.total:0.0f;
            item.startAngle=start;
            item.angle=item.percentage*total;
            item.endAngle=item.startAngle+item.angle;
            start = start+item.angle+gap;
            float centerAngle=(item.startAngle+item.endAngle)*0.5f;
            float x0=mWidth*0.5f;
            float y0=mHeight*0.5f;
            //修改文字显示位置
            float R1=mRadius*0.75f;
            // Places the label 75% of mRadius from the centre at the slice's middle angle; adding
            // sin to y matches drawArc's clockwise direction on a y-down canvas.
            item.titlePosition=new PointF((float)(x0+R1*Math.cos(centerAngle*M_PI/180)),(float)( y0+R1*Math.sin(centerAngle*M_PI/180)));
            item.measure();
        }
        for(int i=0;i<this.chartItems.size();i++){
            ChartItem item = this.chartItems.get(i);
            if(item==null||canvas==null) continue;
            //绘制扇形图
            if(item.angle>0){
                float radius=radius();
                // Only the selected slice's bounding square grows; it stays centred because mLeft
                // and mTop use the enlarged radius.
                if(item.select){
                    radius+=detal*progress;
                }
                float mLeft=(mWidth-2*radius)*0.5f;
                float mTop=(mHeight-2*radius)*0.5f;
                RectF rectF=new RectF(mLeft,mTop, mLeft+2*radius, mTop+2*radius);

                Paint p=mBrush;
                //如果颜色为白色（未设置），改为随机色
                if(item.color==Color.WHITE){
                    Random random=new Random();
                    String  r,g,b;
                    //生成随机颜色
                    r = Integer.toHexString(random.nextInt(256)).toUpperCase();
                    g = Integer.toHexString(random.nextInt(256)).toUpperCase();
                    b = Integer.toHexString(random.nextInt(256)).toUpperCase();
                    r = r.length()==1 ? "0" + r : r ;
                    g = g.length()==1 ? "0" + g : g ;
                    b = b.length()==1 ? "0" + b : b ;
                    // The random colour is written back into the item, so the slice keeps the same
                    // colour on later redraws.
                    item.color= Color.parseColor("#" + r+g+b);
                }
                p.setColor(item.color);
                canvas.drawArc(rectF, item.startAngle, item.angle, true, p);
            }
            // This test runs even for zero-sweep items, so the label skip does not depend on
            // whether the arc was drawn.
            if(this.minTitleAngle>item.angle){
                continue;
            }
            Paint paint=new Paint();
            if(item.titleColor==-1){
                item.titleColor=Color.WHITE;
            }
            paint.setColor(item.titleColor);
            paint.setTextSize(titleFontSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            String text=item.getMessage();
            //矩形的高度由字体决定，自项目的矩形中心位置=项目中心位置+字体高度的一半
            canvas.drawText(text, item.titlePosition.x, item.titlePosition.y + item.titleSize.mHeight * 0.5f, paint);
        }
        //饼图中心清除为空
        float mLeft=(mWidth-radius())*0.5f;
        float mTop=(mHeight-radius())*0.5f;
        // The square's side is radius(), not twice it, so the hole's radius is half the slice
        // radius; onTouchEvent uses the same half-radius to detect centre touches.
        RectF rectF=new RectF(mLeft,mTop, mLeft+radius(), mTop+radius());
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(true);
        paint2.setStyle(Paint.Style.FILL);

        // Painting the hole in the background colour needs the background to stay a ColorDrawable;
        // any other drawable makes this cast throw ClassCastException.
        ColorDrawable drawable= (ColorDrawable) this.getBackground();
        paint2.setColor(drawable.getColor());
        canvas.drawArc(rectF,0,360,true, paint2);

        String title = mName;
        String number =String.format("%d", mCount);
        // String.format never returns null, so only a missing or empty name skips the centre text.
        if(title==null||number==null||title.length()==0||number.length()==0) return;
        float x0=mWidth*0.5f;
        float y0=mHeight*0.5f;
        // The text box is the square inscribed in a circle of half mRadius, with side radius times
        // root two. Example: mRadius 200 gives radius 100 and a box about 141 px wide.
        float radius=mRadius*0.5f;
        //扇形图中心文字最大显示为正方形的对角线，高度自适应
        //正方形的边长=(直径/2)/2开根号
        float R=(float)Math.sqrt((Math.pow(radius, 2)/2))*2;
        String text=title+"\r\n"+number;
        canvas.save();
        TextPaint textPaint=new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(nameFontSize);
        textPaint.setAntiAlias(true);
        // Wraps the name and count to the square's width and centres each line.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) R, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        // Moves the origin to the square's left edge and centres the laid-out text block
        // vertically within the square.
        canvas.translate(x0-R*0.5f,y0-R*0.5f+(R-staticLayout.getHeight())*0.5f);
        staticLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //This will use the same size for width and height
         int w = View.MeasureSpec.getSize(widthMeasureSpec);
         // The height spec is replaced by an exact spec of the width's size, so the view is asked
         // to be square.
         int measureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
         super.onMeasure(widthMeasureSpec, measureSpec);


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth=w;mHeight=h;
        // mRadius is reset to the drawn radius here, replacing any value from setRadius. The
        // static font sizes come from the radius in whole dp: 450 px at density 3 is 150 dp,
        // giving 33.3 for titles and 41.7 for the name, shared by all instances.
        mRadius=radius();
        //饼图中心区域为饼图直径的一半
        //设置文字大小
        titleFontSize=4.0f* ((int) (mRadius / this.getContext().getResources().getDisplayMetrics().density + 0.5f))/18;
        nameFontSize=5.0f* ((int) (mRadius / this.getContext().getResources().getDisplayMetrics().density + 0.5f))/18;

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN and MOVE go on to hit-testing; every other action is handled by the branch
        // below and then passed to View.
        if(event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_MOVE){
        }
        else{
            // Releasing or cancelling clears the selection and reports end of click, then a null
            // item, even if no slice was selected.
            if(event.getAction()==MotionEvent.ACTION_CANCEL||event.getAction()==MotionEvent.ACTION_UP){
                if(this.mPieChartItemClickListener!=null){
                    this.mPieChartItemClickListener.pieChartDidEndClicked();
                }
                if(this.mSelectedItem!=null){
                    this.mSelectedItem.select=false;
                    invalidate();
                    this.mSelectedItem=null;
                }
                if(this.mPieChartItemClickListener!=null){
                    this.mPieChartItemClickListener.pieChartItemClicked(this,null);
                }
            }
            return super.onTouchEvent(event);
        }
        float x=event.getX();
        float y=event.getY();
        // Distance from the view centre decides between hole, ring and outside.
        PointF pointF=new PointF(mWidth*0.5f,mHeight*0.5f);
        //计算触笔位置与饼图体的距离
        float dis=(float)Math.sqrt((Math.pow(pointF.x - x, 2)+Math.pow(pointF.y - y, 2)));
        //判断触笔位置是否点击到中心区域，中心点击事件
        if(dis<radius()*0.5f){
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                if(this.mPieChartItemClickListener!=null){
                    this.mPieChartItemClickListener.pieChartDidBeginClicked();
                }
            }
            if(this.mPieChartItemClickListener!=null){
                this.mPieChartItemClickListener.pieChartClickedTitle();
            }
            return true;
        }
        // Touches beyond the drawn radius are left to View's own handling.
        if(dis>radius()) return super.onTouchEvent(event);
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            if(this.mPieChartItemClickListener!=null){
                this.mPieChartItemClickListener.pieChartDidBeginClicked();
            }
        }
        //判断是否在矩形范围内
        //饼图实际大小取两者中较小的值
        RectF rectF=new RectF((mWidth- 2*mRadius)*0.5f, (mHeight-2*mRadius)*0.5f,(mWidth- 2*mRadius)*0.5f+2*mRadius, (mHeight- 2*mRadius)*0.5f+2*mRadius);
        //触笔位置的角度（弧度），不在矩形内时为0
        double angle=0.0;
        // The box uses mRadius, and angle stays 0 for touches outside it, so such a touch matches
        // a slice whose start angle is 0 or less.
        if(rectF.contains(x, y)){
            //饼图图案区域，根据角度判断触笔位置
            //饼图中心位置
            PointF center=new PointF(mWidth*0.5f, mHeight*0.5f);
            //触碰点距离中心点距离
            float r=(float)Math.sqrt((Math.pow(center.x - x, 2)+Math.pow(center.y - y, 2)));
            //触笔点Y轴差值
            float detalY=y-center.y;
            //触笔点X轴差值
            float detalX=x-center.x;
            //先求反正弦，得到与X轴的夹角
            float u=(float)Math.asin(Math.abs(detalY)/r);
            // asin of abs(dy)/r gives the angle to the x axis in 0 to pi/2, and the signs of dx
            // and dy pick the quadrant. Example: dx -10, dy 10 gives u of pi/4 and angle 3pi/4,
            // i.e. 135 degrees. A touch straight right of the centre matches no branch and keeps
            // 0.
            if(detalX>0 && detalY>0){
                angle=u;
            }
            else if(detalX<0 && detalY>0){
                angle=M_PI  - u;
            }
            else if(detalX<0 && detalY<0){
                angle=M_PI+u;
            }
            else if(detalX>0 && detalY<0){
                angle=2*M_PI-u;
            }
            else if(detalX==0 && detalY>0){
                angle=M_PI_2;
            }
            else if(detalX==0 && detalY<0){
                angle=M_PI_2*3;
            }
            else if(detalY==0 && detalX<0){
                angle=M_PI;
            }
        }
        // Converted to degrees to compare with the item angles written by onDraw.
        float touchAngle=(float)(180/M_PI*angle);
        String.format("onTouch Angle: %f", touchAngle);
        for(int i=0;i<this.chartItems.size();i++){
            ChartItem item=this.chartItems.get(i);
            // Touches inside the one-degree gaps fall between items and select nothing.
            if(item.startAngle<=touchAngle&&item.endAngle>=touchAngle){
                // Touching the already selected slice returns without redrawing or notifying;
                // touching another slice deselects the previous one first.
                if(this.mSelectedItem!=null){
                    //click again
                    if(this.mSelectedItem==item) return true;
                    else{
                        this.mSelectedItem.select=false;

                    }
                }
                this.mSelectedItem=item;
                this.mSelectedItem.select=true;
                this.invalidate();
                if(this.mPieChartItemClickListener!=null){
                    this.mPieChartItemClickListener.pieChartItemClicked(this, item);
                }
                break;
            }
        }
        return true;
    }

    public void setPieChartItemClickListener(PieChartItemClickListener listener) {
        this.mPieChartItemClickListener = listener;
    }

    /**
     * A null list becomes an empty one with zero total. Zero-value items still count here but are
     * removed on the next draw.
     */
    public void setChartItems(ArrayList<ChartItem> items) {
        this.chartItems=items;
        if(this.chartItems!=null){
            this.total=0;
            for(int i=0;i<this.chartItems.size();i++){
                ChartItem item=this.chartItems.get(i);
                this.total+=item.value;
            }
        }
        else{
            this.chartItems=new ArrayList<ChartItem>();
            this.total=0;
        }

        invalidate();
    }
    /**
     * Does not invalidate, so the new text appears on the next redraw.
     */
    public void setNameAndCount(String name, int count){
         mName=name;mCount=count;
    }
    /**
     *  半径，单位dp
     * @param radius
     */
    public void setRadius(float radius) {
        // Converts dp to whole pixels with rounding. It changes only label placement, centre text
        // size and the touch box, not the drawn slices, and the next onSizeChanged overwrites it.
        this.mRadius=(int)(radius*this.getContext().getResources().getDisplayMetrics().density+0.5f);
    }
}
