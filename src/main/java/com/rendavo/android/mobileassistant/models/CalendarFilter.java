/*
 * Represents a date range whose bounds are compared by each SimpleDate's getSum value, with
 * membership, complement and union operations on ranges.
 */
package com.rendavo.android.mobileassistant.models;

public class CalendarFilter
{
	private SimpleDate m_start;
	private SimpleDate m_end;

	public SimpleDate getStart() {
		return m_start;
	}

	/**
	 * A null start is ignored and the current one is kept; the constructor has no such guard.
	 */
	public void setStart(SimpleDate start) 
	{
		if(start != null)
			m_start = start;
	}

	public SimpleDate getEnd() {
		return m_end;
	}

	public void setEnd(SimpleDate end) 
	{
		if(end != null)
			m_end = end;
	}
	
	public CalendarFilter(SimpleDate m_start, SimpleDate m_end) 
	{
		this.m_start = m_start;
		this.m_end = m_end;
	}
	
	/**
	 * Half-open test: the start counts as inside and the end does not, so [10,20] holds 10 but not
	 * 20.
	 */
	public boolean withinFilter(SimpleDate _date)
	{
		boolean between;
		
		between = (m_start.getSum() <= _date.getSum() && m_end.getSum() > _date.getSum());
		
		return between;
	}
	
	/**
	 * Closed test, unlike withinFilter, so both bounds count as inside.
	 */
	private boolean inRange(SimpleDate _date)
	{
		return ( m_start.getSum() <= _date.getSum() && m_end.getSum() >= _date.getSum());
	}
	
	/**
	 * Returns the part of _filter outside this range. With this range [10,20], [15,30] gives
	 * [20,30], [5,15] gives [5,10] and [12,18] gives null. A range with neither end inside, such
	 * as [0,5] or [0,30], is returned unchanged.
	 */
	public CalendarFilter complement(CalendarFilter _filter)
	{
		if(inRange(_filter.getStart()) && inRange(_filter.getEnd()))
			return null;
		else if(inRange(_filter.getStart()))
			return new CalendarFilter(getEnd(), _filter.getEnd());
		else if(inRange(_filter.getEnd()))
			return new CalendarFilter(_filter.getStart(), getStart());
		
		return _filter;		
	}
	
	/**
	 * Takes the earlier start and the later end, so [10,20] and [15,30] give [10,30]; for ranges
	 * that do not overlap, the result also covers the gap between them.
	 */
	public CalendarFilter union(CalendarFilter _filter)
	{
		SimpleDate start = 
				(getStart().getSum() > _filter.getStart().getSum()) ? _filter.getStart() : getStart();
		
		SimpleDate end =
				(getEnd().getSum() < _filter.getEnd().getSum()) ? _filter.getEnd() : getEnd();
		
		return new CalendarFilter(start, end);
	}
	
	@Override
	public String toString()
	{
		return "[" + getStart().getSum() + "-" + getEnd().getSum() + "]";
	}
}
