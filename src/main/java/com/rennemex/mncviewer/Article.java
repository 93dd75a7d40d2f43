/*
 * Holds one article's values as a mutable bean: seventeen private String fields, each read and
 * written only through its own getter and setter pair. No setter checks, trims or converts its
 * argument, so ids, dates and times stay as the raw text the caller stored, and a field never set
 * reads back as null. Each method touches a single field, so fields can be filled in any order.
 */
package com.rennemex.mncviewer;

/**
 * There is no equals or hashCode override, so two instances holding the same values are unequal
 * under equals.
 */
public class Article {
	private String news_id;
	private String part_name;
	/**
	 * Stored as plain strings; nothing here checks that they name an existing article.
	 */
	private String prev_id;
	private String next_id;
	private String title;
	private String out_link_path;
	private String content;
	private String media_name;
	/**
	 * The field name itself begins with get, so its accessors are getGetImage_url and
	 * setGetImage_url.
	 */
	private String getImage_url;
	private String writer;
	private String paper;
	private String coordinate;
	/**
	 * Independent of content; setting one leaves the other unchanged.
	 */
	private String news_contents;
	private String news_date;
	private String newsTime;
	private String scrapBookNo;
	private String link_url;

	public String getLink_url() {
		return link_url;
	}

	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}

	public String getScrapBookNo() {
		return scrapBookNo;
	}

	public void setScrapBookNo(String scrapBookNo) {
		this.scrapBookNo = scrapBookNo;
	}

	public String getNews_id() {
		return news_id;
	}

	public void setNews_id(String news_id) {
		this.news_id = news_id;
	}

	public String getPart_name() {
		return part_name;
	}

	public void setPart_name(String part_name) {
		this.part_name = part_name;
	}

	public String getPrev_id() {
		return prev_id;
	}

	public void setPrev_id(String prev_id) {
		this.prev_id = prev_id;
	}

	public String getNext_id() {
		return next_id;
	}

	public void setNext_id(String next_id) {
		this.next_id = next_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOut_link_path() {
		return out_link_path;
	}

	public void setOut_link_path(String out_link_path) {
		this.out_link_path = out_link_path;
	}

	public String getMedia_name() {
		return media_name;
	}

	public void setMedia_name(String media_name) {
		this.media_name = media_name;
	}

	public String getGetImage_url() {
		return getImage_url;
	}

	public void setGetImage_url(String getImage_url) {
		this.getImage_url = getImage_url;
	}

	public String getWriter() {
		return writer;
	}

	public void setWriter(String writer) {
		this.writer = writer;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}

	public String getNews_contents() {
		return news_contents;
	}

	public void setNews_contents(String news_contents) {
		this.news_contents = news_contents;
	}

	public String getPaper() {
		return paper;
	}

	public void setPaper(String paper) {
		this.paper = paper;
	}

	public String getNews_date() {
		return news_date;
	}

	public void setNews_date(String news_date) {
		this.news_date = news_date;
	}

	public String getNewsTime() {
		return newsTime;
	}

	public void setNewsTime(String newsTime) {
		this.newsTime = newsTime;
	}
}
