/*
 * Draws a question's image scaled to the screen width and overlays shapes parsed from the exam's
 * items, so the user can tap shapes, drag connector lines between them, type into boxes and drop
 * text onto targets to record answers. setQuestion builds the shapes through loadShapes and
 * setImage records the image size. setLayoutParams or updateLayoutSize then fixes the view size,
 * pushes both sizes to every shape through updateShapeScale, and calls addShapeViews once to
 * create the EditText and TextView children and apply the stored answer styles. onTouch changes
 * shape flags and the shared lines list, and onDraw paints the image, then the shapes, then the
 * lines. Edits in the child views, and releases that change a shape's answer, reach listeners that
 * write "question:id:N#answer:A" entries into the root question's first answer set.
 */
package edu.telrorex.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.cet.starter2.R;
import edu.telrorex.base.listener.ShapeListener;
import edu.telrorex.model.AnswerSet;
import edu.telrorex.model.AppState;
import edu.telrorex.model.Exam;
import edu.telrorex.model.ExamItem;
import edu.telrorex.model.ShowMode;
import edu.telrorex.util.DisplayHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shapes live in one list, connectors in another, and both are redrawn from scratch on every
 * onDraw.
 */
public class ImageShapeEditView extends RelativeLayout implements View.OnTouchListener 
{
	

	protected Bitmap image;
	protected Exam question;
	/**
	 * Computed only in onSizeChanged and read only in onDraw to scale the bitmap.
	 */
	protected float scale = 1.0f;
	/**
	 * Holds every shape that createShape builds. loadShapes clears it and refills it from the
	 * question.
	 */
	protected List<Shape> shapes;
	/**
	 * Connector shapes, whether created in applyShapeStyle from stored answers or dragged out in
	 * onTouch.
	 */
	protected List<Shape> lines;
	protected ColorSelectorView colorSelector = null;
	/**
	 * Guards addShapeViews so its child views and answer styles are built only once. Nothing in
	 * this class sets it back to false.
	 */
	protected boolean layoutInitialized = false;
	/**
	 * Set in onSizeChanged and passed unchanged to every shape's draw call.
	 */
	protected RectF bounds;
	/**
	 * Pixel size of the bitmap, set by setImage. While it is null, getLayoutParams reports 0 by 0
	 * and updateLayoutSize does nothing.
	 */
	protected PointF imageSize;
	/**
	 * Overwritten by setLayoutParams, onSizeChanged and updateLayoutSize, whichever runs last.
	 */
	protected PointF viewSize;
	ShapeListener shapeClickListener;
	ShapeListener shapeDataChangedListener;
	
	 /**
	  * The shape hit on the last ACTION_DOWN. It is kept through MOVE and UP, and pendingLine is
	  * the connector being dragged from it.
	  */
	 Shape selectedShape = null;
	 Shape pendingLine = null;
	Context context;
	
	
	/**
	 * Stores the display metrics in a static holder so later width calculations can read
	 * widthPixels. Any exception is only logged.
	 */
	public ImageShapeEditView(Context context) {
		super(context);
		try {
			this.context = context;
			shapes = new ArrayList<Shape>();
			lines = new ArrayList<Shape>();
			this.setBackgroundColor(Color.WHITE);
			DisplayHolder.displayMetrics = getResources().getDisplayMetrics();
		} catch (Exception ex) {
			Log.e("ImageShapeEditView.InitView", ex.toString());
		}
	}

	/**
	 * Accepts "id:7" or "7": the prefix is stripped, the rest is parsed as an int and the shapes
	 * are scanned in order. A null id, non-numeric text or an unknown id all give null because the
	 * exception is swallowed.
	 */
	private Shape findShapeById(String id)
	{
		try
		{
			int shapeId = Integer.parseInt((id.replace("id:", "")));
			for(int i=0;i<shapes.size();i++)
			{
				if(shapes.get(i).id==shapeId)
				{
					return shapes.get(i);
				}
			}
		}catch(Exception ex)
		{
			
		}
		return null;
	}
	
	/**
	 * For each type-120 item, the first value is taken as a shape id and that shape's answer is
	 * copied into answer set 0. The set is created if the exam has none, and if several items
	 * match, the last one written wins. A null exam does nothing.
	 */
	private void  bindAnswerLinks(Exam examLinked)
	{
		if(examLinked!=null)
		{
			for(int i=0;i<examLinked.getItems().size();i++)
			{
				if(examLinked.getItems().get(i).getType()==120 && examLinked.getItems().get(i).getValues().size()>0)
				{
					Shape s =this.findShapeById(examLinked.getItems().get(i).getValues().get(0) );
					if(s!=null)
					{
						if(examLinked.getAnswerSets().size()<=0)
						{
							examLinked.getAnswerSets().add(new AnswerSet());
						}
						examLinked.getAnswerSet(0).setAnswer(s.getAnswer());
					}
				}
			}
		}
	}
	
	private void applyShapeStyle(Shape shape,Exam question,String answerText)
	{	
		// Mode is only set to wrong or correct in CorrectAnswerShow mode. In every other mode the
		// flag branches below only restore stored data.
		int mode = 0; //0,none 1,wrong 2, correct 
		if(AppState.getShowMode() == ShowMode.CorrectAnswerShow){
			if(question!=null)
			{
				if(question.isCorrect())
				{
					mode = 2;
				}else{
					mode = 1;
				}
			}
			
			// A null question with non-empty text is how showAnswerResults styles parent-level
			// answers, and that case is always styled as wrong.
			if(question==null && answerText!=null && !answerText.equals(""))
			{
				mode = 1;
			}
		}
		
		if(shape.hasFlag(1))
		{
			// The fill entry is stored as "fill:..." and the prefix is stripped before the colour
			// is parsed.
			String fillColor = Shape.getStyle(answerText,1);
			if(fillColor != null && fillColor!= "")
			{
				shape.fillColor = ColorSelectorView.parseColor(fillColor.replace("fill:", ""));
				shape.addFlag(4);
			}
			if(mode==2){ //correct 
				shape.borderColor = this.context.getResources().getColor( R.color.sys_green);
				shape.strokeWidth = 6;
				shape.addFlag(1);
			}
			if(mode==1){//wrong 
				shape.borderColor = this.context.getResources().getColor( R.color.sys_red);
				shape.strokeWidth = 6;
				shape.addFlag(1);
			}
		}
		// Shapes with flag 32 are skipped. For others, the stored link id rebuilds a connector
		// from this shape to the linked shape and adds it to lines, so each call adds one line.
		if(shape.hasFlag(2) && !shape.hasFlag(32))
		{

			String linkId = Shape.getStyle(answerText,2);
			if(linkId!=null && linkId!="")
			{
				Shape linkedShape = this.findShapeById(linkId);
				if(linkedShape!=null)
				{
					shape.linkedShape = linkedShape;
					Shape line = new Shape();
					line.setEndpoints(shape.position, linkedShape.position);
					line.parentShape = shape;
					line.linkedShape = linkedShape;
					this.getLines().add(line);
					
					if( mode ==2 ){ //correct
						line.borderColor = this.context.getResources().getColor( R.color.sys_green);
					}
					if( mode ==1){ //wrong
						line.borderColor = this.context.getResources().getColor( R.color.sys_red);
					}
				
				}
			}
			
			if( mode ==2){//correct 
				shape.fillColor = this.context.getResources().getColor( R.color.sys_green);
				shape.addFlag(4);
			}
			if( mode ==1){//wrong 
				shape.fillColor = this.context.getResources().getColor( R.color.sys_red);
				shape.addFlag(4);
			}
		}
		if(
				shape.hasFlag(64)
				|| shape.hasFlag(512)
				|| shape.hasFlag(1024) )
		{
			// Shapes with flag 64, 512 or 1024 get back their stored text after the "data:" prefix
			// is removed.
			String data = Shape.getStyle(answerText,64).replace("data:", "");
			if( mode ==2){ //correct
				shape.fillColor = this.context.getResources().getColor( R.color.sys_green);
				shape.addFlag(4);
			}
			if( mode ==1){ //wrong 
				shape.fillColor = this.context.getResources().getColor( R.color.sys_red);
				shape.addFlag(4);
			}
			shape.setData(data);
		}
		if(shape.hasFlag(256))
		{
			String cbValue = Shape.getStyle(answerText,256);
			// The border shows only when the stored state equals "state:showborder", ignoring
			// case. In a result mode, the border is then forced on in green or red.
			if(cbValue.equalsIgnoreCase("state:showborder"))
			{
				shape.addFlag(1);
			}else
			{
				shape.removeFlag(1);
			}
			
			if(mode == 2){ //correct
				shape.borderColor = this.context.getResources().getColor( R.color.sys_green);
				shape.addFlag(1);
			}
			if(mode == 1){ //wrong 
				shape.borderColor = this.context.getResources().getColor( R.color.sys_red);
				shape.addFlag(1);
				
			}
		}
	}

	/**
	 * Looks first in the root question's type-120 items, then in the items of its direct children
	 * (one level only). Values are compared with the id such as "id:5", ignoring case, and the
	 * first matching exam is returned, or null if none matches. this.question must be non-null.
	 */
	private Exam findQuestionByShapeId(String id)
	{
		for(int i=0;i< this.question.getItems().size();i++)
		{
			if(this.question.getItems().get(i).getType()==120 && this.question.getItems().get(i).getValues().size()>0)
			{
				for(int k=0;k<this.question.getItems().get(i).getValues().size();k++)
				{
					if(this.question.getItems().get(i).getValue(k).equalsIgnoreCase(id))
					{
						return this.question;
					}
				}
			}
		}
		
		for(int i=0;i< this.question.getPages().size();i++)
		{
			Exam page = this.question.getPages().get(i);
			for(int m=0;m<page.getItems().size();m++)
			{
				if(page.getItems().get(m).getType() ==  120&& page.getItems().get(m).getValues().size()>0)
				{
					for(int n=0;n< page.getItems().get(m).getValues().size();n++)
					{
						if(page.getItems().get(m).getValue(n).equalsIgnoreCase(id))
						{
							return page;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The j-th value of a type-120 item is paired with the j-th answer set. A shape with no
	 * matching set is styled with "" so the result-mode colouring still runs.
	 */
	private void applyAnswerStyles(Exam question)
	{
		List<ExamItem> questionItems = question.getItems();
		if(questionItems==null || questionItems.size()==0){
			return;
		}
		for(int i=0;i<questionItems.size();i++){
			
			if(questionItems.get(i).getType() ==  120)
			{
				List<String> qiValues = questionItems.get(i).getValues();
				for(int j=0; j<qiValues.size(); j++)
				{
					Shape shape = findShapeById(qiValues.get(j));
					if(shape!=null){
						AnswerSet as = null;
						if(question.getAnswerSets().size()>j)
						{
							as = question.getAnswerSet(j);
						}
						if(as != null)
						{
							applyShapeStyle(shape, question, as.getUserAnswer());	
						}else{
							applyShapeStyle(shape, question, "");	
						}
						
					}
				}
			}
		}
		
	}
	/**
	 * Styles the root question, then each child question, then the root's free answers. Each of
	 * those answers is read from the last type-1 item of answer set 0, because the loop keeps
	 * overwriting targetItem.
	 */
	private void showAnswerResults()
	{
		applyAnswerStyles(this.question);
		if(this.question.getPages() != null){
			for(Exam page : this.question.getPages()){
				applyAnswerStyles(page);
			}
			
			if(this.question.getAnswerSets().size()!=0)
			{
				ExamItem targetItem = null;
				AnswerSet as =  this.question.getAnswerSet(0);
				for(int i=0;i<as.getItems().size();i++)
				{
					if(as.getItem(i).getType()==1)
					{
						targetItem = as.getItem(i);
					}
				}
				if(targetItem!=null)
				{
					for(int kk=0; kk < targetItem.getValues().size();kk++)
					{
						String entry = targetItem.getValue(kk);
						Log.d("showAnswerResultParent->LoopAnswerText", entry);
						if(entry!=null && entry!="")
						{
							// Entries look like "question:id:3#answer:fill:X": the part before '#'
							// becomes "id:3" for findShapeById, and the part after, minus
							// "answer:", becomes the answer text.
							String questionId = entry.split("#")[0].replace("question:", "");
							Shape s = this.findShapeById(questionId);
							if(s!=null)
							{
								// Only shapes with no question of their own are styled here, so a
								// shape whose answer belongs to a child question is not styled a
								// second time.
								if(s.getQuestion()==null)
								{
									applyShapeStyle(s, null, entry.split("#")[1].replace("answer:", ""));
								}
							}
						}
					}	
				}
				
			}
		}
	}
	
	/**
	 * shapeData is a colon-separated list of key/value pairs. For example "x:10:type:1024" splits
	 * into [x,10,type,1024]; the scan of even indices finds type 1024, so a LabelShape is created.
	 * Type 512 gives an EditTextShape and anything else a plain Shape, and the full string is then
	 * parsed by the chosen class. The shape is added to shapes here, so callers must not add it
	 * again.
	 */
	public final Shape createShape(String shapeData, int group)
	{
		Shape shape = null;
		
		if (shapeData == "") 
		{
			shape = new Shape();
		}else{
			String[] ss = shapeData.split(":");
			
			int shapeType = 0;
			for(int i=0;i<ss.length;i+=2)
			{
				if(ss[i].equalsIgnoreCase("type"))
				{
					shapeType = Integer.parseInt(ss[i+1]);
				}
			}
			
			switch(shapeType){
				case 512:
					shape = new EditTextShape();
					break;
				case 1024:
					shape = new LabelShape();
					break;
				default:
					shape = new Shape();
					break;
			}
			
			shape.parse(shapeData);
			
		}
		
		shape.setViewSize(this.viewSize);
		shape.setImageSize(this.imageSize);
		// group holds the item type passed in. onTouch only allows drops between shapes of
		// different groups.
		shape.group = group;
			
		shapes.add(shape);
		
		return shape;
	}
		
	/**
	 * Rebuilds the shapes from the item values of type 100 and 110, giving them the current sizes,
	 * which may still be null until updateShapeScale runs. Each shape is linked to the exam whose
	 * type-120 item lists "id:N".
	 */
	public void loadShapes()
	{
		shapes.clear();
		lines.clear();

		ArrayList<ExamItem> items =  question.getItems();
		for(int i = 0; i < items.size(); i++)
		{
			if (items.get(i).getType() == 100)
			{
				
				for(int k=0;k<items.get(i).getValues().size();k++)
				{
					Shape shape = createShape(items.get(i).getValues().get(k), items.get(i).getType());
					shape.setQuestion(this.findQuestionByShapeId("id:"+shape.id));
					Log.d("Add Polygon", items.get(i).getValues().get(k));
				}
			}
			
			if (items.get(i).getType() == 110) 
			{
				for(int k=0;k<items.get(i).getValues().size();k++)
				{
					Shape shape = createShape(items.get(i).getValues().get(k),items.get(i).getType());
					shape.setQuestion(this.findQuestionByShapeId("id:"+shape.id));
					Log.d("Add Polygon", items.get(i).getValues().get(k));
				}
			}
		}
		
	}


	/**
	 * The height keeps the image's aspect ratio. For example, a width of 1080 with an 800x600
	 * image gives 1080/800*600 = 810. The setLayoutParams override already updates viewSize and
	 * calls addShapeViews, and the once-only guard there makes the second call below do nothing.
	 */
	public void updateLayoutSize(){
			if(imageSize!=null)
			{
				 int newWidth= DisplayHolder.displayMetrics.widthPixels;
				 int newHeight = (int)((newWidth /  imageSize.x) * imageSize.y);
				
				LinearLayout.LayoutParams l= new LinearLayout.LayoutParams(newWidth, newHeight);
				setLayoutParams(l);
				this.viewSize = new PointF(newWidth,newHeight);
				if(this.question!=null)
				{
					updateShapeScale();
					this.addShapeViews();
				}
				
			}
	}
	
	/**
	 * Runs only once both heights are non-zero and it has not run before. It replaces all child
	 * views, so shapes added later get no child views.
	 */
	public final void addShapeViews() {
		if(viewSize!=null && viewSize.y!=0 && imageSize!=null && imageSize.y!=0 && !layoutInitialized)
		{
			layoutInitialized = true;
			this.removeAllViews();
			Log.d("initLayout", String.format("Remove all view: %s",question.getId()));
			
			for (int i = 0; i < shapes.size(); i++) 
			{
				if (shapes.get(i) instanceof EditTextShape) 
				{
					EditTextShape ets = (EditTextShape) shapes.get(i);
					EditText et = new EditText(this.context);
					
					ets.editText = et;
					
					
					// Children are placed from the bottom-left of the parent. For example, a
					// container height of 810, a shape top of 100 and a shape height of 40 give
					// bottomMargin 810-100-40-5 = 665.
					RelativeLayout.LayoutParams  relativeParams = new RelativeLayout.LayoutParams( (int) ets.getSize().x,  ViewGroup.LayoutParams.WRAP_CONTENT);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

					relativeParams.leftMargin = (int)ets.getPosition().x;
					relativeParams.bottomMargin = (int) (ets.containerSize.y - ets.getPosition().y - ets.getSize().y) - 5;
					

					et.setTextSize(12);
					et.setGravity(Gravity.CENTER_HORIZONTAL);
					et.setLayoutParams(relativeParams);
					et.setImeOptions(EditorInfo.IME_ACTION_DONE);
					et.setPadding(0, 10, 0, 10);
					et.setSingleLine(true);
					
					et.setEnabled(true);
					
					// In CorrectAnswerShow mode no text watcher is attached and the field cannot
					// take focus, so answers cannot be edited.
					if(AppState.getShowMode() != ShowMode.CorrectAnswerShow)
					{
						et.addTextChangedListener(new EditTextShape.EditTextShapeTextWatcher(ets));
					}else{
						et.setClickable(false);
						et.setFocusable(false);
					}
					
					if (et != null) 
					{
						this.addView(et);
						Log.d("initLayout", String.format("Add Edit Text: %s", shapes.get(i).id));
					}
				}
					
					// For every shape, on a shape event: notify the external listener, sync the
					// owning child exam through bindAnswerLinks, then write the entry
					// "question:id:N#answer:A" (for example "question:id:4#answer:abc") into the
					// root question's first answer set.
					shapes.get(i).listener = new ShapeListener() {
						
						@Override
						public void onShapeEvent(Object subject) {
							
							Shape eShape = (Shape)subject;
							if(shapeDataChangedListener!=null)
							{
								shapeDataChangedListener.onShapeEvent(eShape);
							}
							
							Exam shapeQuestion = ImageShapeEditView.this.findQuestionByShapeId("id:" + eShape.id);
							
							bindAnswerLinks(shapeQuestion);
							ExamItem newItem = new ExamItem();
							newItem.reset();
							newItem.setValues( new ArrayList<String>());
							
							if(eShape!=null){
								newItem.getValues().add("question:"+"id:"+eShape.id+"#"+"answer:"+eShape.getAnswer());	
							}
							// An existing value containing "question:id:N#" is replaced in place.
							// Otherwise the entry is appended to the first type-1 item, or a new
							// item is added if there is no type-1 item. If there are no answer
							// sets, a new one is created.
							if(question.getAnswerSets().size()>0 && newItem.getValues().size()>0)
							{
								for(int k=0; k< question.getAnswerSet(0).getItems().size();k++)
								{
									if(question.getAnswerSet(0).getItem(k).getType()==1)
									{
										ExamItem detectItem = question.getAnswerSet(0).getItem(k);
										for(int kk=0; kk < detectItem.getValues().size();kk++)
										{
											String entry = detectItem.getValue(kk);
											if(entry.contains("question:"+ "id:"+eShape.id + "#"))
											{
												detectItem.getValues().set(kk, newItem.getValues().get(0));
												newItem = null;
											}
										}

										if(newItem!=null)
										{
											detectItem.getValues().add(newItem.getValues().get(0));
										}
										// Setting newItem to null marks the entry as stored, so
										// the addItem below is skipped.
										newItem = null;
									}
								}
								
								if(newItem!=null)
								{
									question.getAnswerSet(0).addItem(newItem);	
								}
								
							}else{
								AnswerSet as = new AnswerSet();
								as.addItem(newItem);
								
								question.getAnswerSets().add(as);
							}
							
						}
					};

				// Labels get the root question and a bordered TextView. Tapping one is wired only
				// outside CorrectAnswerShow mode.
				if (shapes.get(i) instanceof LabelShape) 
				{
					((LabelShape)shapes.get(i)).bindQuestion(this.question);
					
					LabelShape cbs = (LabelShape)shapes.get(i);
					TextView tv = new TextView(this.context);
					
					cbs.labelView = tv;
					
					RelativeLayout.LayoutParams  relativeParams = new RelativeLayout.LayoutParams( (int) cbs.getSize().x,  ViewGroup.LayoutParams.WRAP_CONTENT);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
					
					relativeParams.leftMargin = (int)cbs.getPosition().x;
					relativeParams.bottomMargin = (int) (cbs.containerSize.y - cbs.getPosition().y - cbs.getSize().y) - 5;
					
					
					tv.setTextSize(12);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setLayoutParams(relativeParams);
					tv.setBackgroundResource(R.drawable.border_fillinlinebox_textview);
					
					tv.setPadding(0, 10, 0, 10);
					
					if(AppState.getShowMode() != ShowMode.CorrectAnswerShow)
					{
						tv.setOnClickListener(new LabelShape.LabelShapeClickListener(cbs));	
					}
				
					if (tv != null) 
					{
						this.addView(tv);
						Log.d("initLayout", String.format("Add ShapeLabelChooseBox: %s", shapes.get(i).id));
					}
				}
			}

			// Stored answers are applied only after the child views exist, so the edit and label
			// shapes have their views when setData runs.
			showAnswerResults();
		}
		
		
	}



	/**
	 * Does nothing until both sizes are known. It reuses the same PointF instances for all shapes
	 * and lines, then asks for a redraw.
	 */
	protected void updateShapeScale()
	{
		if(imageSize!=null && viewSize!=null)
		{
			if (shapes != null) 
			{
				for (int i = 0; i < shapes.size(); i++) {
					shapes.get(i).setImageSize(imageSize);
					shapes.get(i).setViewSize(viewSize);
				}
			}
			
			if (lines != null) 
			{
				for (int i = 0; i < lines.size(); i++) {
					lines.get(i).setImageSize(imageSize);
					lines.get(i).setViewSize(viewSize);
				}
			}
			
			invalidate();
		}
		
	}

	public Bitmap getImage() {
		return image;
	}

	/**
	 * Computed fresh on each call instead of returning stored params. It uses the same
	 * width-and-aspect formula as updateLayoutSize, or 0 by 0 before an image is set.
	 */
	@Override
	public LinearLayout.LayoutParams getLayoutParams() {
		LinearLayout.LayoutParams l;
		if(imageSize==null)
		{
			 l = new LinearLayout.LayoutParams(0, 0);
		}else{

			int newWidth= DisplayHolder.displayMetrics.widthPixels;
			int newHeight = (int)((newWidth /  imageSize.x) * imageSize.y);
			
			l = new LinearLayout.LayoutParams(newWidth, newHeight);
		}

		return l;
	}

	public List<Shape> getLines() {
		return lines;
	}

	public Exam getQuestion() {
		return question;
	}

	public List<Shape> getShapes() {
		return shapes;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// viewSize must already be set when drawing starts.
		float w = viewSize.x, h = viewSize.y;

		if (image != null) {
			
			
			int MAX_SIZE;
			int[] maxSize = new int[1];
			// Bitmaps taller than the GL texture limit are drawn in strips. If the query leaves
			// the array at zero, 1024 is used.
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
			MAX_SIZE = maxSize[0];
			if(MAX_SIZE<=0)
			{
				MAX_SIZE = 1024;
			}
			int _x = 0;
			int _y = 0;
			
			float viewW = viewSize.x;
			float viewH = viewSize.y;
			
			// center the image inside the view
			if (viewW > image.getWidth() * scale)
				_x = (int) ((viewW - image.getWidth() * scale) / 2.0f);

			if (viewH > image.getHeight() * scale)
				_y = (int) ((viewH - image.getHeight() * scale) / 2.0f);
		
		
			int vW = image.getWidth();
			
			
			Log.d("Draw", String.format("MAX_SIZE:%d img Height:%d",MAX_SIZE,image.getHeight()));
			
			// The whole bitmap is drawn in one call when its height fits within the limit.
			if(image.getHeight()<=MAX_SIZE)
			{
				canvas.drawBitmap(image,
						new Rect(0, 0, image.getWidth(), image.getHeight()),
						new RectF(_x, _y, _x + image.getWidth() * scale, _y
								+ image.getHeight() * scale), null);
			}else{
				// draw the image in horizontal strips no taller than the texture limit
				int cx = 0;
				// For example, a height of 2500 with a limit of 1024 gives strips starting at 0
				// and 1024, each 1024 tall, then 452 rows from 2048. After that cH becomes 0 and
				// the loop ends. The strips are placed at cy*scale from the top-left, without the
				// _x/_y offsets.
				int cy = 0;
				int cW = vW;
				int cH = MAX_SIZE;
				while(cH>0)
				{
					Log.d("Draw", String.format("cx:%d,cy:%d,cW:%d,cH:%d",cx,cy,cW,cH));

					Bitmap cropped = Bitmap.createBitmap(image, 0, cy, cW, cH);
					
					float scaledX = cx*scale;
					float scaledWidth = cropped.getWidth()*scale ;
					float scaledHeight = cropped.getHeight()*scale;
					
					Log.d("Img", String.format("x:%d,y:%d,w:%d,h:%d",_x,_y,cropped.getWidth(),cropped.getHeight()));
					canvas.drawBitmap(cropped,
							new Rect(0, 0,cropped.getWidth(),  cropped.getHeight()),
							new RectF(scaledX, cy*scale, scaledX+scaledWidth, (cy*scale+ scaledHeight)),null);
					
					cy+=cH;
					if(cy+MAX_SIZE <= imageSize.y)
					{
						cH = MAX_SIZE;
					}else{
						cH = (int) (imageSize.y - cy);
					}
				}
				
			}
			

		}

		// Shapes are drawn before lines, so the connectors appear on top.
		for (int i = 0; i < shapes.size(); i++) {
			shapes.get(i).draw(canvas,bounds);
		}

		for (int i = 0; i < lines.size(); i++) {
			lines.get(i).draw(canvas,bounds);
		}
	}

	/**
	 * The +2 leaves a small margin. For example, a view of 1080x810 with an 800x600 image gives
	 * min(1080/802, 810/602) ≈ 1.3455.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		viewSize = new PointF(w, h);
		bounds = new RectF(0, 0, w, h);

		if(viewSize!=null && imageSize!=null)
		{
			scale = Math.min(viewSize.x / (imageSize.x + 2),
					viewSize.y / (imageSize.y + 2));	
		}
		

		updateShapeScale();

		Log.i("onSizeChanged", "onSizeChanged");
	}

	/**
	 * Returns false in CorrectAnswerShow mode so touches pass through. Otherwise every event is
	 * consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		
		if (AppState.getShowMode() == ShowMode.CorrectAnswerShow) {
			return false;
		}
		
		boolean drawUpdated = false;
		
		// Hit-testing scans all shapes, so the last matching shape in the list wins and gets flag
		// 2.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			
			selectedShape = null;
			pendingLine = null;
			
			for (int i = 0; i < shapes.size(); i++) 
			{
				if(shapes.get(i).containsPoint(new PointF((int)event.getX(), (int)event.getY()) ))
				{
					if(shapes.get(i) != selectedShape)
					{
						pendingLine = null;
					}
						selectedShape = shapes.get(i);
						selectedShape.addFlag(2);
						drawUpdated = true;
					
				}			
			}
			
			// Reuses an existing line from the selected shape, so dragging again moves that line
			// instead of adding another.
			if(selectedShape!=null && selectedShape.hasFlag(2) )
			{
				for (int k = 0; k<lines.size(); k++) {	
					if(lines.get(k).parentShape == selectedShape)
					{
						pendingLine = lines.get(k);
					}	
				}					
			}
		}
		
		// On the first move, a connector is started at the shape's position and added to lines,
		// and later moves only change its end point.
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(selectedShape!=null)
			{
				if (selectedShape.hasFlag(2) ) 
				{
					if(pendingLine==null)
					{
						pendingLine = new Shape();
						pendingLine.parentShape = selectedShape;
						pendingLine.kind = 1;
						pendingLine.setImageSize(new PointF(imageSize.x, imageSize.y));
						pendingLine.setViewSize(new PointF(viewSize.x, viewSize.y));
						
						pendingLine.setStart(new PointF(selectedShape.position.x, selectedShape.position.y));
						lines.add(pendingLine);
					}
					pendingLine.setDragPoint(new PointF(event.getX(), event.getY()));
				}

				// Shapes with flag 32 follow the finger through dragPoint.
				if(selectedShape.hasFlag(32) ) {
					selectedShape.dragPoint = new PointF(event.getX(), event.getY());
				}
				
				// Only the first shape under the finger that is in another group and has flag 4 is
				// highlighted with flag 2. Flag 2 is cleared on the others.
				if (selectedShape.hasFlag(32)
						|| selectedShape.hasFlag(2)) 
				{
					Shape targetDrop = null;
					for (int i = 0; i < shapes.size(); i++) {
						if(shapes.get(i).group != selectedShape.group)
						{
							if(shapes.get(i) != selectedShape)
							{
								if(shapes.get(i).hasFlag(4))
								{
									if(targetDrop==null && shapes.get(i).containsPoint(new PointF(event.getX(), event.getY())) )
									{
										targetDrop = shapes.get(i);
										shapes.get(i).addFlag(2);
									}else{
										shapes.get(i).removeFlag(2);
									}
									
								}
							}
						}
							
					}
					
				}
				
				
				drawUpdated = true;
			}
		}
		
		// With nothing selected, the event ends with no redraw. Otherwise the first shape under
		// the finger, in list order, is the drop target.
		if(event.getAction() == MotionEvent.ACTION_UP)
		{		
			if(selectedShape == null)
			{
				return true;
			}
			
			Shape targetDrop = null;
			
			for (int i = 0; i < shapes.size(); i++) {							
				if(shapes.get(i).containsPoint(new PointF(event.getX(), event.getY()) ) ){
					targetDrop = shapes.get(i);
					drawUpdated = true;
					break;
				}
			}
			
			// Answers before the release; notifyAnswerChanged compares against them.
			String selectedAnswer = selectedShape.getAnswer();
			String targetAnswer = targetDrop == null ? "" : targetDrop.getAnswer();
			
			//cancel drop
			if( (targetDrop==null 
					|| ( targetDrop==selectedShape || !targetDrop.hasFlag(4) || targetDrop.group== selectedShape.group)
					) 
							&& selectedShape != null){
				selectedShape.removeFlag(2);			
				if(pendingLine != null){
					this.lines.remove(pendingLine);
					pendingLine = null;
				}
				
				selectedShape.dragPoint = null;	
				selectedShape.linkedShape = null;
				drawUpdated = true;
			}
			
			// Dropping back on the same shape counts as a click.
			if(targetDrop != null){
								
				if(selectedShape == targetDrop){
					if(shapeClickListener!=null)
					{
						shapeClickListener.onShapeEvent(targetDrop);
					}
					
					
				}

				// link the dragged line to the drop target
				if (selectedShape.hasFlag(2)
						&& targetDrop.hasFlag(4)) {
					
					// The link is stored in both directions, and the line's end is snapped to the
					// target's position.
					if(targetDrop.hasFlag(4) && targetDrop.group != selectedShape.group){
						if(pendingLine!=null)
						{						
							selectedShape.linkedShape = targetDrop;
							targetDrop.removeFlag(2);
							targetDrop.linkedShape = selectedShape;
							pendingLine.setEnd(new PointF(targetDrop.position.x, targetDrop.position.y));
						}	
					}

					if(targetDrop == selectedShape){
						if(pendingLine!=null)
						{
							lines.remove(pendingLine);
							pendingLine = null;
							selectedShape.linkedShape = null;
						}
					}
				}
				
				
				
				// A tap clears flag 8 on the shape.
				if (selectedShape.hasFlag(8)
						&& targetDrop == selectedShape) {
					
					selectedShape.removeFlag(8);
				}
				
				// A tap toggles the border using the colour selector's colour. colorSelector must
				// be set before this point; its field starts null.
				if (selectedShape.hasFlag(256)
						&& targetDrop == selectedShape) {
					
					if(targetDrop.isFlagSet(1))
					{
						selectedShape.removeFlag(1);
					}else{
						selectedShape.borderColor = colorSelector.getSelectedColor();
						selectedShape.addFlag(1);	
					}
					
				}
				
				// Tapping again with the same colour clears the fill. Any other colour replaces
				// it.
				if (selectedShape.hasFlag(1)
						&& targetDrop == selectedShape) {
					
					
					if(selectedShape.isFlagSet(4) 
							&& selectedShape.fillColor == colorSelector.getSelectedColor())
					{
						selectedShape.fillColor = 0;
						selectedShape.removeFlag(4);	
					}else{
						selectedShape.fillColor = colorSelector.getSelectedColor();
						selectedShape.addFlag(4);	
					}
				}
				
				
				
				// dragged text dropped on another shape: store its data there
				if (selectedShape.hasFlag(32)
						&& ( targetDrop != null && selectedShape != targetDrop )
						&& targetDrop.hasFlag(64)) {
					selectedShape.linkedShape = targetDrop;
					selectedShape.dragPoint = null;
					targetDrop.setData(selectedShape.dataSource);
					targetDrop.addFlag(16);
					
					if(pendingLine!=null)
					{
						lines.remove(pendingLine);
						pendingLine = null;
					}
				}
				
				// tapping a filled target clears its data
				if (selectedShape.hasFlag(64)
						&& selectedShape == targetDrop
						) {
					selectedShape.setData("");
					targetDrop.removeFlag(16);
					
				}
			}
			
			// The press flag is always cleared when the finger lifts.
			if(selectedShape!=null)
			{
				selectedShape.removeFlag(2);			
			}
			
			notifyAnswerChanged(selectedShape, selectedAnswer);
			if(targetDrop != selectedShape)
			{
				notifyAnswerChanged(targetDrop, targetAnswer);
			}
		}
		
		// The view is redrawn only when some state changed.
		if(drawUpdated)
		{
			invalidate();
		}
		
		return true;
	}

	/**
	 * A shape whose answer a release changed (a link, a dropped or cleared text, a fill or border)
	 * tells its listener, which writes the answer back.
	 */
	private void notifyAnswerChanged(Shape shape, String answerBefore) {
		if (shape != null && shape.listener != null && !shape.getAnswer().equals(answerBefore)) {
			shape.listener.onShapeEvent(shape);
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// The width and height are taken as given. MATCH_PARENT and WRAP_CONTENT are negative
		// constants, which the y != 0 guard in addShapeViews lets through.
		viewSize = new PointF(params.width, params.height);
		
		if(this.question!=null)
		{
			updateShapeScale();
			this.addShapeViews();
		}
		
	}

	/**
	 * Records the image size but does not recompute scale, which is only set in onSizeChanged.
	 */
	public void setImage(Bitmap image) {
		this.image = image;
		imageSize = new PointF(image.getWidth(), image.getHeight());
		invalidate();
		updateShapeScale();
	}

	/**
	 * Replaces the list that applyShapeStyle, onTouch and onDraw all work on.
	 */
	public void setLines(List<Shape> lines) {
		this.lines = lines;
	}

	public void setColorSelectorView(ColorSelectorView view) {
		this.colorSelector = view;
	}

	public void setOnShapeClickListener(ShapeListener listener) {
		this.shapeClickListener = listener;
	}

	public void setOnShapeDataChangedListener(ShapeListener listener) {
		this.shapeDataChangedListener = listener;
	}

	/**
	 * question must be non-null here. Setting the image and question before the layout size lets
	 * the first setLayoutParams build the child views.
	 */
	public void setQuestion(Exam question) {
		this.question = question;
		loadShapes();
	}

	/**
	 * Replaces the list that lookups, hit-tests and drawing all use.
	 */
	public void setShapes(List<Shape> shapes) {
		this.shapes = shapes;
	}

}
