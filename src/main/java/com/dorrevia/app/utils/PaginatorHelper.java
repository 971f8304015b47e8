package com.dorrevia.app.utils;

/**
 * 
 * Helper for handling pagination.
 * 
 *
 */
public class PaginatorHelper {

	private static int DEFAULT_MIN_PAGE = 1;
	private static int DEFAULT_MAX_PAGE = Integer.MAX_VALUE;
	private static int DEFAULT_PACE = 1;
	private static int DEFAULT_AMOUNT = 5;
	
	/**
	 * The initial values are kept so reset can restore them.
	 */
	private int bkCurrentPage;
	private int bkMinPage;
	private int bkMaxPage;
	private int bkPace;
	private int bkAmmount;
	
	
	private int currentPage;
	private int minPage;
	private int maxPage;

	/**
	 * The distance between one page and the next
	 */
	private int pace;

	/**
	 * The amount of records to be recovered
	 */
	private int ammount;

	/**
	 * Flag for marking the end of the pagination
	 */
	private boolean done;

	/**
	 * Starts on page 1 with pace 1 and 5 records per page, with no practical upper page limit.
	 */
	public PaginatorHelper(){
		this(DEFAULT_MIN_PAGE,DEFAULT_MIN_PAGE,DEFAULT_MAX_PAGE,DEFAULT_PACE,DEFAULT_AMOUNT);
	}
	
	public PaginatorHelper(int cPage, int minPage, int maxPage, int pace,
			int ammount) {
		this.bkCurrentPage = cPage;
		this.currentPage = cPage;
		
		this.bkMinPage = minPage;
		this.minPage = minPage;
		
		this.bkMaxPage = maxPage;
		this.maxPage = maxPage;
		
		this.bkPace = pace;
		this.pace = pace;
		
		this.bkAmmount = ammount;
		this.ammount = ammount;
		
		this.done = false;
		
	}


	/**
	 * Return the current pace
	 */
	public int getCurrentPace(){
		return this.pace;
	}
	
	/**
	 * Returns the current page in pagination
	 */
	public int getCurrentPage(){
		return this.currentPage;
	}
	
	/**
	 * Returns the ammount of records per page
	 */
	public int getAmmount(){
		return this.ammount;
	}
	
	/**
	 * Move forward
	 */
	public void moveFoward(){
		// The bound is checked before stepping, so with a pace above 1 the page can pass maxPage;
		// for example, max 10 and pace 3 take 9 to 12.
		if(this.currentPage < this.maxPage){
			this.currentPage+=this.pace;
		}
	}
	
	/**
	 * Move backward
	 */
	public void moveBackward(){
		// Likewise the page can drop below minPage; for example, min 1 and pace 3 take 2 to -1.
		if(this.currentPage > this.minPage){
			this.currentPage-=this.pace;
		}
	}
	
	/**
	 * A page outside minPage..maxPage is ignored without any signal.
	 */
	public void moveToPage(int page){
		if(page >= this.minPage && page <= this.maxPage){
			this.currentPage = page;
		}
	}
	
	/**
	 * done is only a flag; the move methods do not check it.
	 */
	public void done(){
		done = true;
	}
	
	public void notDone(){
		done = false;
	}
	
	public boolean isDone(){
		return this.done;
	}
	
	/**
	 * Restores every value given at construction and clears done.
	 */
	public void reset(){
		this.done = false;
		this.currentPage = bkCurrentPage;
		this.minPage = bkMinPage;
		this.maxPage = bkMaxPage;
		this.pace = bkPace;
		this.ammount = bkAmmount;
	}
	
}
