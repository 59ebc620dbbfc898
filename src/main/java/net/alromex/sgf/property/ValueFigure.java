/*
 * Holds a node's figure settings: whether the node starts a figure, the title and export name, the
 * viewed board points, move-number options and diagram elements. applyValue pushes the numbering
 * and, for a figure start, the title, export name and print bounds into the Diagram; applyBounds
 * applies bounds on its own. The viewed points live in a BoardView array, and getVisibleArea
 * caches a BoardArea built from it. setView, merge and transformExtra drop that cache so it is
 * rebuilt from the current array. loadOptions and saveOptions move a subset of the settings
 * through a SettingStorage.
 */
package net.alromex.sgf.property;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.ComplexArea;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SettingStorage;
import net.alromex.sgf.board.BoardView;
import net.alromex.sgf.view.BoardTransform;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramElements;

public class ValueFigure extends ValueTextBase
{
	/**
	 * Modes returned by getPrintNumbersSGF: NONE hides move numbers, ASIS shows them unscaled, and
	 * MOD shows them with scaling.
	 */
	public static final int SGF_PRINT_NUMBER_NONE=0;
	public static final int SGF_PRINT_NUMBER_ASIS=1;
	public static final int SGF_PRINT_NUMBER_MOD=2;

	
	private boolean startFigure=false;
	
	/**
	 * Created lazily by getElements, or replaced by loadOptions and setElements; may be null until
	 * then.
	 */
	private DiagramElements diagramElements;
	
	/**
	 * Viewed points, one BoardView per position, where null means no explicit area.
	 */
	private BoardObjectArray<BoardView> view=null;
	
	private boolean showWholeBoard=false;
	
	/**
	 * Cache derived from view by getVisibleArea. It must be reset to null whenever view changes,
	 * or stale bounds are returned.
	 */
	private BoardArea visibleArea;
	
	private Integer newNumber;
	
	private boolean showNumbers=true;
	
	private boolean scaleNumbers=true;
	
	private boolean removeCaptured=false;
	
	private boolean includePastToDiagram=false;
	
	private Integer includePastMoves;
	
    {
		visibleArea=null;
    }

    public ValueFigure(boolean startFigure)
	{
		super(false);
		setStartFigure(startFigure);
	}
	
    public ValueFigure()
	{
		super(false);
	}
	
    public boolean treeDataChanges()
    {
    	return true;
    }
    
    @Override
    public void applyValue(Game game,Node node,Diagram view,boolean first)
    {
        Integer newNumber = getNewNumber();
        if (newNumber!=null)
        {
        	int n=newNumber;
            // Parity keeping is switched off before the new number is set, so the number is used
            // exactly as given.
            view.setKeepMoveNumberParity(false);
            view.setNextMoveNumber(n);
        }
        
        boolean allowHide=view.getGeneration().isAllowHide();

        if (isStartFigure())
        {
            view.setFigureNode(node);
        	view.setDiagramTitle(getDiagramTitle());
        	
        	view.setExportName(getExportName());
        	
        	if (view.getState().isApplyDiagramArea())
        	{
        		// Bounds are only touched for a figure start and only when the diagram state asks
        		// for them. Whole board clears the bounds; otherwise a missing area leaves the
        		// earlier bounds in place.
        		view.setPrintAreaApplied(allowHide);
        		
        		if (getShowWholeBoard())
        		{
        			view.setPrintBounds(null);
        		}
        		else
        		{
        			BoardArea	displayArea = getVisibleArea();
        			if (displayArea!=null)
        			{
        				view.setPrintBounds(displayArea);
        			}
        		}
        	}
        }
	}

	public void applyBounds(Diagram view)
	{
		BoardArea displayArea=getVisibleArea();
		boolean allowHide=view.getGeneration().isAllowHide();
		// With neither an area nor whole board, existing bounds are reapplied and nothing happens
		// if there are none. Otherwise the bounds are set first (null for whole board) and then
		// applied.
		if (displayArea==null && !getShowWholeBoard())
		{
			if (view.getPrintBounds()!=null)
			{
				view.applyPrintBounds(allowHide);
			}
		}
		else
		{
			if (getShowWholeBoard())
			{
				view.setPrintBounds(null);
			}
			else if (displayArea!=null)
			{
				view.setPrintBounds(displayArea);
			}
			view.applyPrintBounds(allowHide);
		}
	}
    
    @Override
    public void transformExtra(Game game,BoardTransform transform)
    {
		// The cache is dropped before the base transform runs, so the next getVisibleArea builds
		// it from the view array instead of returning an area computed before the transform.
		visibleArea=null;
    	super.transformExtra(game, transform);
    }


	@Override
    public void clearValue(Game game,Node node,Diagram view)
    {
    }

	public void setViewedPoints(Collection<BoardPosition> positions)
	{
		// Each position becomes its own BoardView. A null collection clears the view, and setView
		// resets the cached area in both cases.
		if (positions!=null)
		{
			BoardObjectArray<BoardView> newArray=new BoardObjectArray<BoardView>();
			for(BoardPosition pos: positions)
			{
				BoardView boardView = new BoardView();
				boardView.setPosition(pos);
				newArray.add(boardView);
			}
			setView(newArray);
		}
		else
		{
			setView(null);
		}
	}
	
    @Override
    public Object clone()
    {
    	ValueFigure clone = (ValueFigure)super.clone();
    	// Gives the clone its own view array and its own diagramElements, so changing either one
    	// does not change the other.
    	clone.view=clone.copyArray(view);
    	if (diagramElements!=null)
    	{
        	clone.diagramElements=(DiagramElements)(diagramElements.clone());
    	}
    	return clone;
    }


    @Override
    public FamilyDef getFamily()
    {
    	return FamilyFigure.getFamilyFigure();
    }


	public boolean getShowWholeBoard()
	{
		return showWholeBoard;
	}


	public void setShowWholeBoard(boolean showWholeBoard)
	{
		this.showWholeBoard = showWholeBoard;
	}


	public BoardObjectArray<BoardView> getView()
	{
		return view;
	}


	public void setView(BoardObjectArray<BoardView> view)
	{
		// The cached area is reset so the next getVisibleArea matches the new array.
		this.view = replaceArray(this.view,view);
		this.visibleArea=null;
	}


	public boolean isStartFigure()
	{
		return startFigure;
	}


	public void setStartFigure(boolean startFigure)
	{
		this.startFigure = startFigure;
		// Turning the flag on adds empty FGt and EXid entries only if they are missing, keeping
		// existing text. Turning it off removes both, so the title and export name are lost.
		if (startFigure)
		{
			if (!getTextValues().containsKey("FGt"))
			{
				getTextValues().put("FGt", "");
			}
			if (!getTextValues().containsKey("EXid"))
			{
				getTextValues().put("EXid", "");
			}
		}
		else
		{
			getTextValues().remove("FGt");
			getTextValues().remove("EXid");
		}

	}


	public String getDiagramTitle()
	{
		// Returns null when the node is not a figure start, and an empty string when the key is
		// missing.
		if (!isStartFigure()) return null;
		String title= getTextValues().get("FGt");
		if (title == null)
		{
			return "";
		}
		else return title;
	}


	public void setDiagramTitle(String diagramTitle)
	{
		// Ignored unless the node is a figure start, so setStartFigure(true) must come first.
		if (!isStartFigure()) return;
		getTextValues().put("FGt",diagramTitle);
	}


	public Integer getNewNumber()
	{
		return newNumber;
	}


	public void setNewNumber(Integer newNumber)
	{
		this.newNumber = newNumber;
	}


	public boolean isShowNumbers()
	{
		return showNumbers;
	}


	public void setShowNumbers(boolean showNumbers)
	{
		this.showNumbers = showNumbers;
	}


	public boolean isScaleNumbers()
	{
		return scaleNumbers;
	}


	public void setScaleNumbers(boolean scaleNumbers)
	{
		this.scaleNumbers = scaleNumbers;
	}


	public boolean isRemoveCaptured()
	{
		return removeCaptured;
	}


	public void setRemoveCaptured(boolean removeCaptured)
	{
		this.removeCaptured = removeCaptured;
	}


	public boolean isIncludePastToDiagram()
	{
		return includePastToDiagram;
	}


	public void setIncludePastToDiagram(boolean includepastToDiagram)
	{
		this.includePastToDiagram = includepastToDiagram;
	}


	public Integer getIncludePastMoves()
	{
		return includePastMoves;
	}


	public void setIncludePastMoves(Integer includePastMoves)
	{
		this.includePastMoves = includePastMoves;
	}


	public void loadOptions(SettingStorage settings)
	{
		// Each setting defaults to the current value when absent. The title is applied only for a
		// figure start, and elements are rebuilt from scratch before loading.
		setDiagramTitle(settings.getString("title", getDiagramTitle()));
		showNumbers = settings.isBoolean("shownumber",showNumbers);
		setNewNumber(settings.getInteger("adjustnumber", getNewNumber()));
		removeCaptured = settings.isBoolean("removecaptured", removeCaptured);
		diagramElements=new DiagramElements(1);
		diagramElements.loadElements("elements", settings);
	}

	public void saveOptions(SettingStorage settings)
	{
		settings.setString("title", getDiagramTitle());
		settings.setBoolean("shownumber", showNumbers);
		settings.setInteger("adjustnumber", getNewNumber());
		settings.setBoolean("removecaptured", removeCaptured);
		if (diagramElements!=null)
		{
			diagramElements.saveElements("elements", settings);
		}
		else
		{
			// Without elements, stored entries are removed so no stale elements remain.
			settings.removeAll("elements");
		}
	}
	
	
	@Override
	public boolean isTransformExtra()
	{
		return true;
	}



	@Override
    public void merge(FamilyValue sourceBase)
    {
        super.merge(sourceBase);
        ValueFigure source = (ValueFigure)sourceBase;
        
        // Figure start, whole board, showNumbers and scaleNumbers combine with OR; removeCaptured
        // and includePastToDiagram combine with AND. newNumber, includePastMoves and
        // diagramElements keep this object's values.
        startFigure |= source.startFigure;

        // The assignment ORs showWholeBoard and tests the result. Whole board drops the view.
        // Otherwise the own view is cut by removeMissingObjects, or, when null, takes a copy of the
        // source's array.
        if (showWholeBoard |= source.showWholeBoard)
        {
        	view = null;
        }
        else 
        {
        	if (view!=null && source.view!=null)
        	{
        		removeMissingObjects(view,source.view);
        	}
        	else if (view==null)
        	{
        		view=copyArray(source.view);
        	}
        }
        visibleArea=null;
        
        showNumbers |= source.showNumbers;
        scaleNumbers |= source.scaleNumbers;
        // Under AND, true merged with false gives false.
        removeCaptured  &= source.removeCaptured;
        
        includePastToDiagram &= source.includePastToDiagram;
    }


	public int getPrintNumbersSGF()
	{
		// For example, showNumbers true with scaleNumbers false gives ASIS (1). Hidden numbers
		// give NONE whatever the scaling flag says.
		if (!showNumbers) return SGF_PRINT_NUMBER_NONE;
		return isScaleNumbers() ? SGF_PRINT_NUMBER_MOD : SGF_PRINT_NUMBER_ASIS;
	}

	public void setPrintNumbersSGF(int mode)
	{
		// NONE leaves scaleNumbers unchanged. Any mode other than NONE or ASIS, such as 2, sets
		// scaling on.
		if (mode==SGF_PRINT_NUMBER_NONE)
		{
			setShowNumbers(false);
		}
		else
		{
			setShowNumbers(true);
			setScaleNumbers(mode!=SGF_PRINT_NUMBER_ASIS);
		}
	}


	public DiagramElements getElements()
	{
		// Created on first access, so the element getters and setters below never see null.
		if (diagramElements==null)
		{
			diagramElements=new DiagramElements(1);
		}
		return diagramElements;
	}

	public void setElements(DiagramElements elements)
	{
		// Stores a clone, so later changes to the caller's object do not affect this figure.
		this.diagramElements = (DiagramElements)(elements.clone());
	}


	public String getExportName()
	{
		if (!isStartFigure()) return null;
		String name = getTextValues().get("EXid");
		if (name==null)
		{
			return "";
		}
		else return name;
	}


	public void setExportName(String exportName)
	{
		if (!isStartFigure()) return;
		getTextValues().put("EXid",exportName);
	}


	public BoardArea getVisibleArea()
	{
		// Built from the view positions on first call. It stays null while view is null, and an
		// empty view yields an empty ComplexArea rather than null.
		if (visibleArea==null)
		{
			if (this.view!=null)
			{
				ArrayList<BoardPosition> posList=new ArrayList<BoardPosition>();
				AbstractList<BoardView> v=getView();
				if (v!=null)
				{
					for (BoardView bv: v)
					{
						posList.add(bv.getPosition());
					}
				}
				visibleArea=new ComplexArea(posList);
			}
		}
		return visibleArea;
	}


	public void setVisibleArea(BoardArea visibleArea)
	{
		// Stored as points, so getVisibleArea afterwards returns a new ComplexArea, not the
		// argument itself.
		setViewedPoints((visibleArea!=null ? visibleArea.getPointSet() : null));
	}


	public boolean isAddMoveRange()
	{
		return getElements().isAddMoveRange();
	}

	public void setAddMoveRange(boolean addMoveRange)
	{
		getElements().setAddMoveRange(addMoveRange);
	}

	public boolean isPrintHCPoints()
	{
		return getElements().isHcPoints();
	}

	public void setPrintHCPoints(boolean printHCPoints)
	{
		getElements().setHcPoints(printHCPoints);
	}

	public boolean isPrintCoordinates()
	{
		return getElements().isCoordinates();
	}

	public void setPrintCoordinates(boolean printCoordinates)
	{
		getElements().setCoordinates(printCoordinates);
	}

	public boolean isPrintTitle()
	{
		return getElements().isTitle();
	}

	public void setPrintTitle(boolean printTitle)
	{
		getElements().setTitle(printTitle);
	}


	public boolean isPrintExceptions()
	{
		return getElements().isExceptions();
	}


	public void setPrintExceptions(boolean printExceptions)
	{
		getElements().setExceptions(printExceptions);
	}


	@Override
	public String toString()
	{
		// Calls getElements and getVisibleArea, which may create the elements and fill the area
		// cache as a side effect.
		return "ValueFigure(" +
				"fieldStartFigure=" + this.startFigure +
				", elements=" + this.getElements() +
				", fieldHidden=" + this.view +
				", fieldShowWholeBoard=" + this.showWholeBoard +
				", visibleArea=" + this.getVisibleArea() +
				", fieldNewNumber=" + this.newNumber +
				", showNumbers=" + this.isShowNumbers() +
				", scaleNumbers=" + this.isScaleNumbers() +
				", removeCaptured=" + this.isRemoveCaptured() +
				", includePastToDiagram=" + this.isIncludePastToDiagram() +
				", includePastMoves=" + this.getIncludePastMoves() +
				")";
	}




}
